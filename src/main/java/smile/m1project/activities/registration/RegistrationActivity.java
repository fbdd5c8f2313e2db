/*
 * Runs a multi-step sign-up flow by swapping fragments into one container through displayView,
 * which records the step in currentFragment and keeps the two broadcast receivers registered only
 * on the first and login steps. On the phone path, onSendCodeRequest confirms the number, shows
 * the code step and asks PhoneRegistrationHelper for a code; codeReceived then sends the code and
 * the static enteredNumber to signUp on a worker thread and finishes with RESULT_OK. On the email
 * path, onSendEmailPressed sets the static email flag, the password step stores email and
 * password, and the login step calls onEmailRegistration, which signs up on a worker thread and
 * finishes with result code 1. The back key, the toolbar arrow, the wait fragment and
 * ON_BACK_PRESSED broadcasts all reach onBackActionPressed, which picks the previous step from
 * currentFragment.
 */
package smile.m1project.activities.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.fragments.EmailSetPasswordFragment;
import smile.m1project.activities.registration.fragments.EnterEmailFragment;
import smile.m1project.activities.registration.fragments.EnterReceiveCodeFragment;
import smile.m1project.activities.registration.fragments.RegFirstFragment;
import smile.m1project.activities.registration.fragments.SetLoginFragment;
import smile.m1project.activities.registration.fragments.WaitEmailValidationFragment;
import smile.m1project.activities.registration.phoneregistration.PhoneRegistrationHelper;
import smile.m1project.activities.registration.phoneregistration.receiver.PhoneRegistrationBroadcastReceiver;

/**
 * The fragments call back into the listener methods below, so this activity holds the flow state
 * and each fragment only reports what the user entered or pressed.
 */
public class RegistrationActivity extends PermissionRequestActivity implements View.OnClickListener,
        RegFirstFragment.OnFragmentInteractionListener,
        EmailSetPasswordFragment.OnFragmentInteractionListener,
        SetLoginFragment.OnFragmentInteractionListener,
        WaitEmailValidationFragment.OnFragmentInteractionListener,
        EnterReceiveCodeFragment.OnSMSFragmentInteractionListener {

    private RegFirstFragment mainFragment;
    /**
     * Each step constant is both the argument to displayView and the value kept in
     * currentFragment, and pairs with the cached fragment field just above it.
     */
    public static final int MAIN_FRAGMENT = 0;

    private EnterReceiveCodeFragment smsReceiveFragment;
    public static final int RECEIVE_SMS_FRAGMENT = 1;

    private EnterEmailFragment emailFragment;
    public static final int SEND_EMAIL_FRAGMENT = 2;

    private EmailSetPasswordFragment emailSetPassFragment;
    public static final int ENTER_PASSWORD = 3;

    private SetLoginFragment emailSetLoginFragment;
    public static final int ENTER_LOGIN = 4;

    private WaitEmailValidationFragment emailWaitFragment;
    public static final int WAIT_EMAIL_VALIDATION = 5;

    /**
     * Only displayView writes this value; onResume and onBackActionPressed switch on it.
     */
    public int currentFragment = MAIN_FRAGMENT;
    /**
     * codeReceived sends this as the "phone" value of the sign-up request; this class reads it but
     * never assigns it.
     */
    public static String enteredNumber;
    public static final String REGISTRATION_SUCCESS = "smile.uccproject.RegistrationSuccess";
    /**
     * Static, so the value outlives this activity instance. It is set by onSendEmailPressed and
     * cleared in onCreate and by going back from the password step.
     */
    public static boolean EMAIL_MODE_REGISTRATION = false;

    /**
     * enteredEmail and enteredPassword are set by onSendEmailPassword, read by onEmailRegistration
     * on its worker thread, and set to "" when going back from the password step, which makes
     * onSendLogin return to that step.
     */
    private String enteredCode;
    private String enteredEmail;
    private String enteredPassword;
    private String requestedNumber;

    private final static String SMS_CODE_RECEIVED = "smile.uccproject.smsCodeReceived";
    private final static String PHONE_CODE_RECEIVED = "smile.uccproject.phoneCodeReceived";

    private String TAG = "RegistratioActivity";

    /**
     * Built during construction on the main thread, so runnables posted to it run on the UI
     * thread; back handling and the wait-layout receiver use it.
     */
    private Handler mHandler = new Handler();

    /**
     * Guards registerMyReceiver so each receiver is registered at most once and unregistered only
     * when registered, and the helper's create and destroy calls stay paired.
     */
    private boolean isListenerRegistered = false;
    private PhoneRegistrationBroadcastReceiver phoneRegistrationBroadcastReceiver;
    private PhoneRegistrationHelper phoneRegistrationHelper;
    private RelativeLayout waitLayout;
    private RegistrationActivityBroadcastReceiver registrationActivityBroadcastReceiver;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each new activity, because the static flag can still hold true from an earlier
        // instance.
        EMAIL_MODE_REGISTRATION = false;
        setContentView(R.layout.registration_activity);

        ImageCache cache = MobileApplication.getInstance().getImageCache();

        ImageButton btnAction = (ImageButton) findViewById(R.id.ivAction);
        // The back arrow in the layout sends its clicks to onClick, which handles them the same
        // way as the back key.
        btnAction.setImageBitmap(cache.getSvgBitmap(R.raw.ic_arrow_back_black));
        btnAction.setOnClickListener(this);

        waitLayout = (RelativeLayout) findViewById(R.id.pbcontainer);

        phoneRegistrationHelper = new  PhoneRegistrationHelper(this);
        // One receiver per activity instance wraps the helper; registerMyReceiver registers it and
        // pairs the registration with helper.create and the unregistration with helper.destroy.
        phoneRegistrationBroadcastReceiver = new PhoneRegistrationBroadcastReceiver(phoneRegistrationHelper);

        registrationActivityBroadcastReceiver = new RegistrationActivityBroadcastReceiver();

        try {
            // Showing the first step also registers both receivers, since displayView does that
            // for MAIN_FRAGMENT.
            displayView(MAIN_FRAGMENT);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    public void onResume() {
        // onPause does not unregister, so this call is a no-op while the flag is set; it matters
        // only when the first step is shown with the receivers unregistered.
        if(currentFragment == MAIN_FRAGMENT)registerMyReceiver(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Does nothing if the receivers were already dropped by moving to a step other than the
        // first or login step.
        registerMyReceiver(false);
        super.onDestroy();
    }

    /**
     * Both filters include ON_BACK_PRESSED, so one back broadcast reaches the phone receiver and
     * also, through the activity receiver, onBackActionPressed. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps from reaching either receiver.
     */
    private void registerMyReceiver(boolean isRegister){
        if(isRegister){
            if(!isListenerRegistered){
                IntentFilter intFilter = new IntentFilter(Constants.ON_BACK_PRESSED);
                intFilter.addAction(Constants.SEND_REGISTRATION_CODE);
                ContextCompat.registerReceiver(this, phoneRegistrationBroadcastReceiver, intFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                phoneRegistrationHelper.create();

                intFilter = new IntentFilter(Constants.ON_BACK_PRESSED);
                intFilter.addAction(Constants.HIDE_WAIT_LAYOUT);
                intFilter.addAction(Constants.SHOW_WAIT_LAYOUT);
                ContextCompat.registerReceiver(this, registrationActivityBroadcastReceiver, intFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

                isListenerRegistered = true;
            }
        }else{
            if(isListenerRegistered){
                unregisterReceiver(phoneRegistrationBroadcastReceiver);
                unregisterReceiver(registrationActivityBroadcastReceiver);
                phoneRegistrationHelper.destroy();
                isListenerRegistered = false;
            }
        }
    }

    private void displayView(int position) {
        currentFragment = position;
        // The receivers and the helper live only on the first and login steps; for example, moving
        // to RECEIVE_SMS_FRAGMENT unregisters both receivers and calls helper.destroy.
        if(position == MAIN_FRAGMENT || position == ENTER_LOGIN) {
            registerMyReceiver(true);
        } else {
            registerMyReceiver(false);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (position) {
            case MAIN_FRAGMENT:
                // Each fragment is created on first use and reused afterwards, so a return to a
                // step shows the same instance with whatever state it kept.
                if (mainFragment == null)mainFragment = new RegFirstFragment();
                ft.replace(R.id.container_body, mainFragment);
            break;
            case RECEIVE_SMS_FRAGMENT:
                MobileApplication.toLog(toString()," this.hashCode():"+this.hashCode());
                if (smsReceiveFragment == null)smsReceiveFragment = new EnterReceiveCodeFragment();
                // The code step starts with an empty code field each time it is shown.
                smsReceiveFragment.setCode("");
                enteredCode = null;
                ft.replace(R.id.container_body, smsReceiveFragment);
            break;
            case SEND_EMAIL_FRAGMENT:
                if(emailFragment == null)emailFragment = new EnterEmailFragment();
                // Each visit to the email step starts with enteredEmail cleared.
                enteredEmail = null;
                ft.replace(R.id.container_body, emailFragment);
            break;
            case ENTER_PASSWORD:
                if(emailSetPassFragment == null)emailSetPassFragment = new EmailSetPasswordFragment();
                ft.replace(R.id.container_body, emailSetPassFragment);
            break;
            case ENTER_LOGIN:
                if(emailSetLoginFragment == null)emailSetLoginFragment = new SetLoginFragment();
                ft.replace(R.id.container_body, emailSetLoginFragment);
            break;
            case WAIT_EMAIL_VALIDATION:
                if(emailWaitFragment == null)emailWaitFragment = new WaitEmailValidationFragment();
                ft.replace(R.id.container_body, emailWaitFragment);
            break;

        }
        // commitAllowingStateLoss lets this commit go through even after the state has been saved,
        // for example when a delayed handler post switches steps; the change may then be missing
        // after a restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onSendEmailPressed(){
        try {
            // The flag is set before the password step is shown, so that onSendLogin and back on
            // the login step later take their email branches.
            EMAIL_MODE_REGISTRATION = true;
            displayView(ENTER_PASSWORD);
        }catch(Exception e){
            MobileApplication.errorToLog(e);
        }
    }

    @Override
    public void onSendEmailPassword(String a_email, String a_password){
        // Stored for onEmailRegistration, which reads both fields from its worker thread once the
        // login is entered.
        enteredEmail = a_email;
        enteredPassword = a_password;
        try {
            displayView(ENTER_LOGIN);
        }catch(Exception e){
            MobileApplication.errorToLog(e);
        }
    }
    @Override
    public void onSendLogin(final String a_login){
        // In email mode, a missing or empty email sends the user back to the password step instead
        // of signing up. Otherwise the login is returned to the caller with RESULT_OK, and the
        // "login" extra is added only when the login is non-empty.
        if(EMAIL_MODE_REGISTRATION){
            if(enteredEmail == null || enteredEmail.length() == 0){
                try {
                    displayView(ENTER_PASSWORD);
                }catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
            }else {
                onEmailRegistration(a_login);
            }
        }else{
            Intent returnIntent = new Intent();
            if(a_login != null && a_login.length() > 0)returnIntent.putExtra("login", a_login);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onSendCodeRequest(final String _number) {
        // The dialog text puts the number on its own line between the two labels.
        final String message = getString(R.string.reg1_alert_label1) + "\n" + _number + "\n" + getString(R.string.reg1_alert_label2);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.reg1_alert_title))
                .setMessage(message)
                .setNegativeButton(getString(R.string.reg1_alert_no), new DialogInterface.OnClickListener() { // define the 'Cancel' button
                    // The empty handler means "No" only closes the dialog, and the first step
                    // stays on screen.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getString(R.string.reg1_alert_yes), new DialogInterface.OnClickListener() { // define the 'Yes' button
                    // The code step comes first, then the request: leaving the first step
                    // clears the helper's number.
                    public void onClick(DialogInterface dialog, int which) {
                        displayView(RECEIVE_SMS_FRAGMENT);
                        phoneRegistrationHelper.requestCode(_number);
                    }
                })
                .create();
        // The buttons exist only once the dialog is shown, so the negative button's side margins
        // are set in the show listener, not on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                Button nbutton = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int sideMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                buttonParams.setMargins(sideMargin, 0, sideMargin, 0);
                nbutton.setLayoutParams(buttonParams);
            }
        });
        dialog.show();
    }

    /**
     * These alert helpers differ only in the text source and title: the error variants use
     * alert_dialog_title2 and the attention variant uses alert_dialog_title1.
     */
    public void errorSnackbar(String _msg){
        MobileApplication.showAlert(this, _msg, getString(R.string.alert_dialog_title2));
    }

    public void attensionSnackbar(int _msg){
        MobileApplication.showAlert(this, getString(_msg), getString(R.string.alert_dialog_title1));
    }

    public void errorSnackbar(int _msg){
        MobileApplication.showAlert(this, getString(_msg), getString(R.string.alert_dialog_title2));
    }

    @Override
    public void onSMSReceivePressed(String a_code) {
        MobileApplication.toLog(TAG,"onSMSReceivePressed 1 code="+a_code);
        codeReceived(a_code);
    }

    private void codeReceived(final String a_code){
        MobileApplication.toLog(TAG,"onSMSReceivePressed 2 code="+a_code);
        // An empty code returns at once without starting a request.
        if(a_code.length() == 0)return;
        // signUp blocks, so it runs on a separate thread and every UI change is posted back
        // through handler.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                final Map map = new HashMap();
                map.put("code", a_code);
                map.put("phone", enteredNumber);
                try {
                    MobileApplication.toLog(TAG,"onSMSReceivePressed send map="+map);
                    final Map reply = ClientSingleton.getClientConnector().signUp(map);
                    // The wait layout is hidden 20 ms after the reply arrives, whatever the
                    // outcome.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            handler.removeCallbacks(this);
                        }
                    }, 20);
                    MobileApplication.toLog(TAG,"onSMSReceivePressed map="+reply);
                    // errCode stays -1 when "code" is absent, is not a String, or is not numeric;
                    // a "0" string gives 0.
                    int errCode = -1;
                    try{
                        errCode = Integer.parseInt((String)reply.get("code"));
                    }catch(Exception e){

                    }
                    // Success if any of these hold: no message; a message containing "request
                    // accepted"; or no errcode together with no code or a code of 0. Example:
                    // {code:"0", message:"ok"} succeeds through the last test, while {errcode:"1",
                    // message:"bad"} fails.
                    if(reply.get("message") == null || ((String) reply.get("message")).indexOf("request accepted") != -1 ||
                            (reply.get("errcode") == null && (reply.get("code") == null  || errCode == 0))) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                // The registration type is set to 2 in ClientSingleton before the
                                // activity finishes with RESULT_OK.
                                ClientSingleton.REGISTRATION_TYPE = 2;
                                MobileApplication.toLog(TAG, "onSMSReceivePressed MobileApplication.REGISTRATION_TYPE =" + ClientSingleton.REGISTRATION_TYPE);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }else {
                        // In this branch the message cannot be null, because a null message would
                        // have passed the success test.
                        String message = (String) reply.get("message");
                        // Duplicate-key texts from the server become the localized reg5_warning7,
                        // "invalid callback" becomes reg4_label0, and any other message is shown
                        // as sent.
                        if (message.indexOf("ORA-00001: unique constraint") != -1 || message.indexOf("Duplicate entry") != -1) {
                            message = getString(R.string.reg5_warning7);
                        } else if (message.equals("invalid callback")) {
                            message = getString(R.string.reg4_label0);
                        }
                        final String errorText = message;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    errorSnackbar(errorText);
                                }catch(Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                                handler.removeCallbacks(this);
                            }
                        }, 40);
                    }
                } catch (Exception e) {
                    // On an exception the wait layout is hidden and the error only goes to the
                    // log, with no alert and no change of step.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                        }
                    }, 20);
                    MobileApplication.errorToLog(e);
                }
            }
        });
        thread.start();
    }

    @Override
    public void onSMSReceiveRepead() {
        try {
            // Asking for the code again goes back to the first step, which registers the receivers
            // and the helper again.
            displayView(MAIN_FRAGMENT);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    @Override
    public void onClick(View v) {
        onBackActionPressed();
    }

    public void onBackPressed(){
        onBackActionPressed();
    }

    private void onBackActionPressed(){
        Log.e(toString(),"onBackActionPressed currentFragment="+currentFragment);
        // No case handles RECEIVE_SMS_FRAGMENT, so back presses on the code step do nothing.
        switch(currentFragment){
            case MAIN_FRAGMENT:
                setResult(Activity.RESULT_CANCELED);
                finish();
            break;
            case SEND_EMAIL_FRAGMENT:
                try {
                    displayView(MAIN_FRAGMENT);
                }catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
            break;
            case ENTER_PASSWORD:
                // Leaving the password step clears email mode and the entered fields; the switch
                // to the first step runs 100 ms later on mHandler.
                emailSetPassFragment.hideKeyboard();
                EMAIL_MODE_REGISTRATION = false;
                enteredPassword = "";
                enteredEmail = "";
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            displayView(MAIN_FRAGMENT);
                        }catch(Exception e){
                            MobileApplication.errorToLog(e);
                        }
                    }
                }, 100);
            break;
            case ENTER_LOGIN:
                // In email mode back returns to the password step. In phone mode it finishes with
                // RESULT_OK after checkLogin and a 100 ms delay, but only once a login is entered;
                // otherwise back does nothing.
                if(EMAIL_MODE_REGISTRATION) {
                    try {
                        displayView(ENTER_PASSWORD);
                    }catch(Exception e){
                        MobileApplication.errorToLog(e);
                    }
                }else{
                    if(emailSetLoginFragment.isLoginEnterred()) {
                        emailSetLoginFragment.checkLogin();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent returnIntent = new Intent();
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        }, 100);
                    }
                }
            break;
            // onWaitEmailConfurmation also arrives here, so confirming on the wait step leads to
            // the password step.
            case WAIT_EMAIL_VALIDATION:
                try {
                    displayView(ENTER_PASSWORD);
                }catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
            break;
        }
    }

    @Override
    public void onWaitEmailConfurmation() {
        onBackActionPressed();
    }

    /**
     * toggleSoftInput flips the current keyboard state, so isOn picks the toggle flags but does
     * not force the keyboard shown or hidden. The toggle runs 50 ms later, on the view's queue.
     */
    public void showKeyboard(View view, final boolean isOn){
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isOn) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }else{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
                handler.removeCallbacks(this);
            }
        },50);
    }

    /**
     * Created during construction on the main thread; the worker threads post their UI work
     * through it.
     */
    Handler handler = new Handler();
    private void onEmailRegistration(final String a_login){
        // The show and the later hide are both posted with a 100 ms delay to this handler, and the
        // hide is posted after the show, so it always runs after the show.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitLayout.setVisibility(View.VISIBLE);
                handler.removeCallbacks(this);
            }
        }, 100);

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // The request keys are email, login and passw; the email and password fields are
                // read on this worker thread.
                final Map map = new HashMap();
                map.put("email", enteredEmail);
                map.put("login", a_login);
                map.put("passw", enteredPassword);
                try {
                    MobileApplication.toLog("EMAIL","onSendLoginPassword send email="+enteredEmail+" login="+a_login);
                    final Map reply = ClientSingleton.getClientConnector().signUp(map);
                    MobileApplication.toLog("EMAIL","onSendLoginPassword map="+reply);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            handler.removeCallbacks(this);
                        }
                    }, 100);
                    int errCode = -1;
                    // Unlike codeReceived, "code" is cast straight to Integer here, so a String
                    // code throws ClassCastException and is handled by the outer catch as an
                    // error.
                    if(reply.get("code") != null)errCode = ((Integer)reply.get("code")).intValue();
                    // Success needs errCode 0 and either errcode or message absent. Example:
                    // {code:0} succeeds, and a reply with no code keeps -1 and fails.
                    if((reply.get("errcode") == null || reply.get("message") == null) && errCode == 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.reg6_warning1);
                                final AlertDialog dialog = new AlertDialog.Builder(RegistrationActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.alert_dialog_title1))
                                .setMessage(message)
                                        .setNegativeButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                                            // The dialog has only this one button, which returns
                                            // login and password with result code 1, the value of
                                            // Activity.RESULT_FIRST_USER, instead of RESULT_OK.
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("login", a_login);
                                                returnIntent.putExtra("password", enteredPassword);
                                                setResult(1, returnIntent);
                                                finish();
                                            }
                                        })
                                .create();
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    public void onShow(DialogInterface dialogInterface) {
                                        Button nbutton = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                        int sideMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                                        buttonParams.setMargins(sideMargin, 0, sideMargin,0);
                                        nbutton.setLayoutParams(buttonParams);
                                    }
                                });
                                dialog.show();
                                handler.removeCallbacks(this);
                            }
                        }, 20);
                    }else {
                        String message = (String) reply.get("message");
                        // A null message becomes "", and when an email was entered every "phone
                        // number" becomes "email". For example, "phone number already used" is
                        // shown as "email already used". The alert then appears with a return to
                        // the password step.
                        if(message == null)message = "";
                        if(enteredEmail != null)message = message.replace("phone number", "email");
                        final String errorText = message;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    errorSnackbar(errorText);
                                    displayView(ENTER_PASSWORD);
                                }catch(Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                                handler.removeCallbacks(this);
                            }
                        }, 40);
                    }
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    // The exception's toString is shown as the alert text, the wait layout is
                    // hidden, and the user returns to the password step.
                    final String error = e.toString();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            try {
                                errorSnackbar(error);
                                displayView(ENTER_PASSWORD);
                            }catch(Exception e1) {
                                MobileApplication.errorToLog(e1);
                            }
                        }
                    }, 100);
                }

            }
        });
        thread.start();
    }

    /**
     * Registered without a scheduler, so onReceive runs on the main thread, and the direct calls
     * to onBackActionPressed and displayView happen on the UI thread.
     */
    class RegistrationActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MobileApplication.toLog(TAG,"action="+action);
            if(Constants.ON_BACK_PRESSED.equals(action)){
                onBackActionPressed();
            }else if(Constants.SHOW_WAIT_LAYOUT.equals(action)){
                // The visibility check skips a post when the layout is already visible; the hide
                // branch below does the same for GONE.
                if(waitLayout.getVisibility() != View.VISIBLE){
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }else if(Constants.HIDE_WAIT_LAYOUT.equals(action)){
                if(waitLayout.getVisibility() != View.GONE){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                        }
                    });
                }
                // A "cause" extra means the code phase ended: the code layout is told to close
                // through a REMOVE_CODE_LAYOUT broadcast, and the login step is shown, which also
                // registers the receivers again.
                if(intent.getStringExtra("cause") != null){
                    try {
                        Intent removeCodeIntent = new Intent(Constants.REMOVE_CODE_LAYOUT);
                        sendBroadcast(removeCodeIntent);
                        displayView(ENTER_LOGIN);
                    }catch(Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            }
        }
    }
}
