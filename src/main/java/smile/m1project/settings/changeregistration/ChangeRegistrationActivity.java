/*
 * Hosts an email-and-password fragment that creates credentials for the currently connected user.
 * The server call runs on a background thread, and the outcome is shown on screen. When the
 * fragment reports an email and password, they are stored in fields and onEmailRegistration sends
 * them through signUp together with the login taken from the client connector. All UI work (wait
 * overlay, alerts, fragment swaps) is posted back through mHandler, which is created with the
 * activity and so runs on the main thread. A successful reply ends in a dialog whose button
 * returns the login and password to the caller with result code 1. Back or the back arrow cancels
 * with RESULT_CANCELED.
 */
package smile.m1project.settings.changeregistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.fragments.EmailSetPasswordFragment;
import smile.m1project.activities.registration.fragments.SetLoginFragment;

public class ChangeRegistrationActivity extends PermissionRequestActivity
        implements EmailSetPasswordFragment.OnFragmentInteractionListener
        , SetLoginFragment.OnFragmentInteractionListener
        , View.OnClickListener {

    /**
     * Index of the only fragment this activity displays; it is also used as the value of
     * currentFragment.
     */
    public static final int ENTER_PASSWORD = 0;

    private EmailSetPasswordFragment emailSetPassFragment;
    private SetLoginFragment emailSetLoginFragment;

    /**
     * Checked by onBackActionPressed to decide whether going back cancels the activity.
     */
    public int currentFragment = ENTER_PASSWORD;

    /**
     * Filled in by onSendEmailPassword and read later by the background thread and the success
     * dialog.
     */
    private String enteredEmail;
    private String enteredPassword;

    private RelativeLayout waitLayout;

    /**
     * Created with the field initialisers on the thread that builds the activity, so posted
     * runnables run on the main looper and may touch views.
     */
    private Handler mHandler = new Handler();

    public ChangeRegistrationActivity() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);

        final ImageCache ic = MobileApplication.getInstance().getImageCache();
        final ImageButton ib = (ImageButton) findViewById(R.id.ivAction);
        ib.setImageBitmap(ic.getSvgBitmap(R.raw.ic_arrow_back_black));
        ib.setOnClickListener(this);

        waitLayout = (RelativeLayout) findViewById(R.id.pbcontainer);

        // Errors while showing the first fragment are logged instead of crashing onCreate.
        try {

            displayView(ENTER_PASSWORD);

            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(getString(R.string.profile_create_password));
        } catch (final Exception e) {
            MobileApplication.errorToLog(e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void displayView(final int fIndexView) {
        currentFragment = fIndexView;

        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        switch (fIndexView) {
            case ENTER_PASSWORD:
                // The fragment is created once and reused, so showing it again after a server
                // error puts the same instance back in the container.
                if (emailSetPassFragment == null) emailSetPassFragment = new EmailSetPasswordFragment();
                fragmentTransaction.replace(R.id.container_body, emailSetPassFragment);
                break;
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(final View v) {
        // The back arrow is the only view given this listener, so every click means go back.
        onBackActionPressed();
    }

    @Override
    public void onBackPressed() {
        onBackActionPressed();
    }

    private void onBackActionPressed() {
        // Back does nothing if currentFragment holds any value other than ENTER_PASSWORD.
        if (currentFragment == ENTER_PASSWORD) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    public void onSendLogin(final String login) {
        // If an email is already stored, the earlier entry is submitted again; otherwise the
        // password fragment is shown again.
        if (enteredEmail != null && enteredEmail.length() != 0) {
            onEmailRegistration();
        } else {
            try {
                displayView(ENTER_PASSWORD);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }

    @Override
    public void onSendEmailPassword(String email, String password) {
        enteredEmail = email;
        enteredPassword = password;
        onEmailRegistration();

    }

    private void onEmailRegistration() {
        // The overlay appears after 100 ms. Each hide below is posted later on the same handler
        // with the same or a longer delay, so it runs after this show.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                waitLayout.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(this);
            }
        }, 100L);

        new Thread(new Runnable() {
            public void run() {
                // The login is read on the worker thread and also captured for the success result.
                final String login = ClientSingleton.getClientConnector().getUserInfo(false).toString();
                Map map = new HashMap();
                map.put("email", enteredEmail);
                map.put("login", login);
                map.put("passw", enteredPassword);
                try {
                    // Only the key names are logged here, not the values.
                    MobileApplication.toLog("EMAIL", "onSendLoginPassword send map=" + map.keySet());
                    final Map resp = ClientSingleton.getClientConnector().signUp(map);
                    MobileApplication.toLog("EMAIL", "onSendLoginPassword map=" + resp);

                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // The overlay is hidden before the reply is examined, so both the
                            // error and the success paths clear it.
                            waitLayout.setVisibility(View.GONE);
                            mHandler.removeCallbacks(this);
                        }
                    }, 100L);

                    int respCode = -1;
                    // A missing code leaves respCode at -1, which counts as failure. A non-Integer
                    // code throws ClassCastException, which is handled by the catch below.
                    if (resp.get("code") != null) respCode = (Integer) resp.get("code");

                    // Since && binds tighter than ||, the reply fails if it has both errcode and
                    // message, or if its code is not 0. For example, {code:0} succeeds, while
                    // {code:0, errcode:..., message:...} fails.
                    if (resp.get("errcode") != null && resp.get("message") != null || respCode != 0) {
                        String message = (String) resp.get("message");
                        // The server wording is adapted for email sign-up, so "invalid phone
                        // number" becomes "invalid email".
                        if (enteredEmail != null && message != null)
                            message = message.replace("phone number", "email");

                        final String finMes = message;
                        // Code 4 produces no alert; only the overlay is hidden. Other failures
                        // show the message and redisplay the password fragment.
                        if (respCode != 4) mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    MobileApplication.showAlert(ChangeRegistrationActivity.this, finMes, getString(R.string.alert_dialog_title2));
                                    displayView(ENTER_PASSWORD);
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                                mHandler.removeCallbacks(this);
                            }
                        }, 40L);

                    } else {
                        // On success, a dialog with a single negative button is shown; pressing it
                        // returns the captured login and entered password with result code 1 and
                        // closes the activity.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                final String warning = getString(R.string.reg6_warning1);

                                final AlertDialog dialog = new AlertDialog.Builder(ChangeRegistrationActivity.this,
                                        R.style.AppCompatAlertDialogStyle)
                                        .setTitle(getString(R.string.alert_dialog_title1))
                                        .setMessage(warning)
                                        .setNegativeButton(getString(R.string.start_help_button),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent returnIntent = new Intent();
                                                        returnIntent.putExtra("login", login);
                                                        returnIntent.putExtra("password", enteredPassword);
                                                        setResult(1, returnIntent);
                                                        finish();
                                                    }
                                                }).create();

                                // Once the dialog is shown, the button's layout params are
                                // replaced with wrap-content size and horizontal margins from
                                // alertdialog_margin.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        final Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                                        final LinearLayout.LayoutParams negButtonLL = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        final int marsize = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                                        negButtonLL.setMargins(marsize, 0, marsize, 0);
                                        button.setLayoutParams(negButtonLL);
                                    }
                                });
                                dialog.show();

                                mHandler.removeCallbacks(this);
                            }
                        }, 20L);
                    }
                } catch (Exception e) {
                    // A failed request hides the overlay and shows the exception message as an
                    // alert.
                    MobileApplication.errorToLog(e);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            MobileApplication.showAlert(ChangeRegistrationActivity.this, e.getMessage(), getString(R.string.alert_dialog_title2));
                            mHandler.removeCallbacks(this);
                        }
                    }, 100L);
                }
            }
        }).start();
    }

    /**
     * After a 50 ms delay, the soft keyboard is toggled: isOn asks it to show implicitly, and
     * false hides it only if it was shown implicitly.
     */
    public void showKeyboard(final View inputLayout, final boolean isOn) {
        inputLayout.postDelayed(new Runnable() {
            public void run() {
                if (isOn) {
                    InputMethodManager imm = (InputMethodManager) ChangeRegistrationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) ChangeRegistrationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

            }
        }, 50);
    }

}
