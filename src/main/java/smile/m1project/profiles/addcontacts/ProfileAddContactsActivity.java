/*
 * Hosts one of three fragments (add a phone number, add an email, change a password), picked from
 * intent extras, and ends by returning what the user entered as the activity result. For the phone
 * case it registers two non-exported broadcast receivers on resume and removes them on destroy.
 * The helper's receiver takes registration broadcasts, while the inner
 * RegistrationActivityBroadcastReceiver toggles the number fragment's wait overlay and, once a
 * code arrives or the contact is accepted, finishes with a result. The fragments call back through
 * their listener interfaces (requestCode, onEmailEntered) and read getOldValue to prefill and lock
 * their input field. showSnackbar shows a one-button alert dialog.
 */
package smile.m1project.profiles.addcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.phoneregistration.PhoneRegistrationHelper;
import smile.m1project.activities.registration.phoneregistration.receiver.PhoneRegistrationBroadcastReceiver;
import smile.m1project.profiles.addcontacts.fragments.AddEmailFragment;
import smile.m1project.profiles.addcontacts.fragments.AddNumberFragment;
import smile.m1project.profiles.addcontacts.fragments.ResetPasswordFragment;

/**
 * Implementing both fragment listener interfaces is required: each fragment's onAttach casts its
 * host to its interface and throws a RuntimeException otherwise.
 */
public class ProfileAddContactsActivity extends PermissionRequestActivity implements View.OnClickListener
        , AddNumberFragment.OnListFragmentInteractionListener
        , AddEmailFragment.OnListFragmentInteractionListener
{
    private final static String PHONE_CODE_RECEIVED = "smile.uccproject.phoneCodeReceived";
    /**
     * These ids are stored in currentFragment by displayView; onResume and onDestroy only touch
     * the broadcast receivers when it equals PHONE_FRAGMENT.
     */
    private static final int PHONE_FRAGMENT=0;
    private static final int EMAIL_FRAGMENT=1;
    private static final int RESET_PASSWORD_FRAGMENT=2;
    private int currentFragment=PHONE_FRAGMENT;
     private ImageButton ivAction;
    private AddNumberFragment addNumberFragment;
    private AddEmailFragment addEmailFragment;
    private boolean actionPressed;
    private PhoneRegistrationBroadcastReceiver phoneRegistrationBroadcastReceiver;
    private PhoneRegistrationHelper phoneRegistrationHelper;
    private RegistrationActivityBroadcastReceiver registrationActivityBroadcastReceiver;
    private ResetPasswordFragment resetPasswordFragment;
    private boolean changePasswordMode;
    private String login;
    private String TAG = "ProfileAddContactsActivity";

    /**
     * Guards registerMyReceiver so receivers are registered at most once across repeated onResume
     * calls and unregistered only if registered; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean isListenerRegistered =false;
    private Handler mHandler = new Handler();
    /**
     * Set from the "number" extra; both input fragments prefill and disable their field with it,
     * and requestCode sends it for removal as the "mobile" contact.
     */
    private String oldValue=null;
    private Handler handler=new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean phone = false;
        boolean email = false;
        // The "phone" extra wins over the "password" extra: phone=true with password=true still
        // opens the phone fragment, and with neither set the email fragment is shown.
        phone = intent.getBooleanExtra("phone",false);
        email = intent.getBooleanExtra("password",false);
        login = intent.getStringExtra("login");
        changePasswordMode = intent.getBooleanExtra("mode",false);
        if (intent.hasExtra("number"))
        {
            oldValue = intent.getStringExtra("number");
        }
        setContentView(R.layout.profile_add_contacts_activity);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ivAction = (ImageButton)findViewById(R.id.ivAction);
        Bitmap bitmap=imageCache.getSvgBitmap(R.raw.ic_arrow_forward_black);
        ivAction.setImageBitmap(bitmap);
        ivAction.setOnClickListener(this);
        // The forward button stays hidden; a click on it only clears actionPressed.
        ivAction.setVisibility(View.GONE);
        ImageButton ivHome=(ImageButton)findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_arrow_back_black));
        ivHome.setOnClickListener(this);
        MobileApplication.toLog(this.toString(),"ischange="+email);

        // The receivers are built here but only registered in onResume, and only for the phone
        // fragment.
        phoneRegistrationHelper = new PhoneRegistrationHelper(this);
        phoneRegistrationBroadcastReceiver = new PhoneRegistrationBroadcastReceiver(phoneRegistrationHelper);
        registrationActivityBroadcastReceiver = new RegistrationActivityBroadcastReceiver();
        try
        {
            if(phone)
            {
                displayView(PHONE_FRAGMENT);
            }
            else if(email)
            {
                displayView(RESET_PASSWORD_FRAGMENT);
            }
            else
            {
                displayView(EMAIL_FRAGMENT);
            }
        }
        catch (Exception error)
        {
            MobileApplication.errorToLog(error);
        }
    }

    @Override
    public void onResume() {
        // currentFragment has already been set by displayView inside onCreate, which always runs
        // before the first onResume, so the check sees the chosen mode.
        if(currentFragment==PHONE_FRAGMENT)registerMyReceiver(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering happens in onDestroy, not onPause, so both receivers keep receiving while
        // the activity is paused or stopped.
        if(currentFragment==PHONE_FRAGMENT)registerMyReceiver(false);
        super.onDestroy();
    }

    public String getOldValue()
    {
        return oldValue;
    }

    /**
     * Reuses a cached instance of each fragment, swaps it into container_body and sets the title.
     * An unknown id still updates currentFragment and commits an empty transaction. commit() only
     * schedules the change, so the fragment's views are not ready when this returns.
     */
    private void displayView(int itemId)
    {
        currentFragment=itemId;
        Fragment fragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        TextView tvTitle=(TextView)findViewById(R.id.tvTitle);

        switch (itemId)
        {
            case PHONE_FRAGMENT:{
                if (addNumberFragment==null) {
                    addNumberFragment=new AddNumberFragment();
                }
                fragment = addNumberFragment;
                ft.replace(R.id.container_body, fragment);
                tvTitle.setText(getString(R.string.profile_add_phone));
            }
                break;
            case EMAIL_FRAGMENT:{
                if (addEmailFragment==null) {
                    addEmailFragment=new AddEmailFragment();
                }
                fragment = addEmailFragment;
                ft.replace(R.id.container_body, fragment);
                tvTitle.setText(getString(R.string.profile_add_email));
            }
                break;
            case RESET_PASSWORD_FRAGMENT:{
                if (resetPasswordFragment==null) {
                    resetPasswordFragment=ResetPasswordFragment.newInstance();
                }
                // The login from the launching intent is pushed on every display, including when a
                // cached fragment instance is reused.
                resetPasswordFragment.setLogin(login);
                fragment = resetPasswordFragment;
                ft.replace(R.id.container_body, fragment);
                tvTitle.setText(getString(R.string.profile_change_password));
            }
            break;
            default:
                break;
        }
        ft.commit();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ivAction:{
                actionPressed=false;
            }
            break;
            case R.id.ivHome:
            {
                if (currentFragment==RESET_PASSWORD_FRAGMENT)
                {
                    // When the reset-password fragment's buttonBackPressed returns false, the
                    // activity stays open; otherwise it finishes with RESULT_CANCELED.
                    if (resetPasswordFragment.buttonBackPressed()==false) break;
                }
                setResult(RESULT_CANCELED);
                finish();
            }
                break;
            default:
                break;
        }
    }

    /**
     * Returns RESULT_OK with the login and old password under the "login" and "password" keys,
     * then closes the activity.
     */
    public void resetPassword(String login, String oldPassword) {
        Intent intent=new Intent();
        intent.putExtra("login",login);
        intent.putExtra("password",oldPassword);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * The result is set 100 ms after the call. The receiver posts its overlay-hide to the main
     * looper with no delay just before calling this, so the hide runs first.
     */
    private void onCodeEntered(final String number, final String code, final boolean ispublic, final boolean isnotify)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("number", number);
                intent.putExtra("code", code);
                intent.putExtra("public",ispublic);
                intent.putExtra("notify",isnotify);
                setResult(RESULT_OK, intent);
                finish();
            }
        },100);
    }

    /**
     * Listener callback from AddEmailFragment after a successful code request; returns RESULT_OK
     * with "email", "public" and "notify" extras.
     */
    @Override
    public void onEmailEntered(String email, boolean ispublic, boolean isnotify) {
        Intent intent = new Intent();
        intent.putExtra("email",email);
        intent.putExtra("public",ispublic);
        intent.putExtra("notify",isnotify);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Dynamically registered without a handler, so onReceive runs on the main thread. It
     * dereferences addNumberFragment without a null check; that holds because it is only
     * registered in phone mode, after displayView created the fragment.
     */
    class RegistrationActivityBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action=intent.getAction();


            MobileApplication.toLog(TAG,"RegistrationActivityBroadcastReceiver ="+action);

            // The visibility check runs before posting, so no runnable is queued when the overlay
            // is already shown.
            if (Constants.SHOW_WAIT_LAYOUT.equals(action)  )
            {
                if (addNumberFragment.getWaitLayout().getVisibility()!= View.VISIBLE)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addNumberFragment.getWaitLayout().setVisibility(View.VISIBLE);
                    }
                });
            }
            else if (Constants.PHONE_CONTACT_ACCEPTED.equals(action))
            {
                // Hiding the overlay, setting RESULT_FIRST_USER (with no data intent) and
                // finishing all sit inside the posted runnable, so they only happen when the
                // overlay is not already GONE.
                if (addNumberFragment.getWaitLayout().getVisibility()!= View.GONE)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addNumberFragment.getWaitLayout().setVisibility(View.GONE);
                            ProfileAddContactsActivity.this.setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    });

            }
            else if (Constants.HIDE_WAIT_LAYOUT.equals(action) || Constants.SEND_REGISTRATION_CODE.equals(action))
            {
                if (addNumberFragment.getWaitLayout().getVisibility()!= View.GONE)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addNumberFragment.getWaitLayout().setVisibility(View.GONE);
                        }
                    });
                String code=intent.getStringExtra("code");
                // A broadcast without a "code" extra still yields a result, with an empty code
                // string.
                if (code==null) code="";
                // The number, public and notify values are read from the fragment at broadcast
                // time, and the number is normalized by getPhoneNumber (spaces removed, leading
                // "+").
                onCodeEntered(addNumberFragment.getPhoneNumber(),code,addNumberFragment.isPublic(),addNumberFragment.isNotify());
            }
        }
    }

    /**
     * Pairs registration with the helper's lifecycle: create() runs after its receiver is
     * registered, destroy() after both are unregistered. RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app. ON_BACK_PRESSED is in both filters, so both receivers get it.
     */
    private void registerMyReceiver(boolean bRegister)
    {
        if (bRegister)
        {
            if (isListenerRegistered ==false)
            {
                IntentFilter filter = new IntentFilter(Constants.ON_BACK_PRESSED);
                filter.addAction(Constants.SEND_REGISTRATION_CODE);
                ContextCompat.registerReceiver(this, phoneRegistrationBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                phoneRegistrationHelper.create();

                IntentFilter waitLayoutFilter = new IntentFilter(Constants.ON_BACK_PRESSED);
                waitLayoutFilter.addAction(Constants.HIDE_WAIT_LAYOUT);
                waitLayoutFilter.addAction(Constants.SHOW_WAIT_LAYOUT);
                waitLayoutFilter.addAction(Constants.PHONE_CONTACT_ACCEPTED);
                ContextCompat.registerReceiver(this, registrationActivityBroadcastReceiver, waitLayoutFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                isListenerRegistered =true;
            }
        }
        else
        {
            if (isListenerRegistered)
            {
                unregisterReceiver(phoneRegistrationBroadcastReceiver);
                unregisterReceiver(registrationActivityBroadcastReceiver);
                phoneRegistrationHelper.destroy();
                isListenerRegistered =false;
            }
        }
    }

    @Override
    public void requestCode(String number) {
        // The number arrives already prefixed with "+", so the "+" counts toward the minimum: a
        // typed "12" becomes "+12" (length 3) and shows the alert instead of requesting a code.
        if (number.length()<4) {
            showSnackbar(R.string.reg1_alert_title2);
            return;
        }
        // The old mobile contact is removed before a new code is requested. Any exception here is
        // only printed, so the code request below still goes ahead.
        try{
            Map<String, Object> map = new HashMap();
            map.put("mobile", oldValue);
            ClientSingleton.getClientConnector().removeUserContact(map);
        }
        catch (Exception error)
        {error.printStackTrace();}
        phoneRegistrationHelper.requestCode(number);
    }

    public void showSnackbar(int resId)
    {
        showSnackbar(getString(resId));
    }

    /**
     * Despite the name, this shows a modal AlertDialog. Its single button has an empty handler and
     * relies on the dialog's default dismiss on click.
     */
    public void showSnackbar(String info)
    {
        AlertDialog mAlertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1)).setMessage(info)
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        mAlertDialog= builder.create();

        // Dialog buttons only exist after show(), so their layout params are adjusted in the show
        // listener: wrap-content size with alertdialog_margin on the left and right.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog shownDialog = (AlertDialog) dialog;
                Button positiveButton=shownDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin=MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin,0,margin,0);
                positiveButton.setLayoutParams(params);
            }
        });

        mAlertDialog.show();
    }
}
