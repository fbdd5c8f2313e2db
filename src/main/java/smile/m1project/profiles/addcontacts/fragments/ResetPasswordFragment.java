/*
 * A two-step password reset screen. In the first step it checks the email, password and
 * confirmation fields, then asks the server to send a code for that email. In the second step it
 * sends the login, the new password and the code to reset the password. Both requests run on new
 * threads and post their results back through mHandler, which hides or shows waitLayout, shows
 * server messages through the hosting ProfileAddContactsActivity, and swaps the llTop and llCode
 * panels. The host activity must be a ProfileAddContactsActivity, because every result path casts
 * to it.
 */
package smile.m1project.profiles.addcontacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    private View mView;

    private AppCompatEditText email;
    private AppCompatEditText password;
    private AppCompatEditText cpassword;
    private AppCompatEditText code;

    private TextInputLayout usernameInputLayout;
    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout cpasswordInputLayout;
    private TextInputLayout codeInputLayout;

    private RelativeLayout waitLayout;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Worker
     * threads post UI updates through it, and onRequestFailed clears every callback still pending
     * on it.
     */
    Handler mHandler = new Handler();

    /**
     * Set only through setLogin. It is sent as the login of the reset request and passed to the
     * activity on success; if setLogin was never called, the request carries null.
     */
    private String login;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.profile_fragment_reset_password, container, false);

        waitLayout = mView.findViewById(R.id.pbcontainer);

        passwordInputLayout = mView.findViewById(R.id.input_layout_password);
        cpasswordInputLayout = mView.findViewById(R.id.input_layout_cpassword);
        emailInputLayout = mView.findViewById(R.id.input_layout_email);
        usernameInputLayout = mView.findViewById(R.id.input_layout_login);
        codeInputLayout = mView.findViewById(R.id.input_layout_code);

        /** Email */
        email = mView.findViewById(R.id.etEmail);
        // The shared watcher clears the error of whichever watched field has focus, not just this
        // one.
        email.addTextChangedListener(new LineTextWatcher());
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                // The email is checked only when the field loses focus, so typing does not raise
                // an error mid-entry.
                if(!b) checkEmail();
            }
        });

        /** Password */
        password = mView.findViewById(R.id.etPassword);
        password.addTextChangedListener(new LineTextWatcher());

        /** Confirm password */
        cpassword = mView.findViewById(R.id.etCPassword);
        cpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the confirmation field checks the first password, so a too-short
                // password is flagged as the user moves on.
                if(hasFocus) {
                    checkPassword();
                }
            }
        });
        // Returning false leaves the keyboard action to default handling.
        cpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        cpassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This is a prefix check made while typing. With password "secret12", typing "sec"
                // shows no error but "sex" shows the mismatch warning. Clearing the field removes
                // the error.
                if(s.toString().length() != 0 && !password.getText().toString().startsWith(s.toString())) {
                    cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
                } else {
                    cpasswordInputLayout.setError("");
                    cpasswordInputLayout.setErrorEnabled(false);
                }
            }
        });

        /** Code */
        code = mView.findViewById(R.id.etCode);
        code.addTextChangedListener(new LineTextWatcher());
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO, DONE and NEXT all submit the code. Returning true consumes the action so the
                // keyboard does nothing further.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    try {
                        onPasswordReset();
                    } catch (Exception e) {
                        // A failure while starting the request is only logged; no message reaches
                        // the user.
                        MobileApplication.errorToLog(e);
                    }

                    return true;
                }
                return false;
            }
        });

        // Both buttons share onClick, which picks the step from the visibility of llTop.
        mView.findViewById(R.id.btNext1).setOnClickListener(this);
        mView.findViewById(R.id.btNext2).setOnClickListener(this);

        return mView;
    }

    public void setLogin(String login){
        this.login = login;
        // The login is written to the log at error level.
        Log.e(toString(), "login=" + this.login);
    }

    private boolean checkEmail(){
        String values = email.getText().toString();
        // A loose test: the text must be non-empty and contain "@" and "." anywhere. For example,
        // "a.b@c" passes.
        if(values.length() != 0 && values.indexOf("@") != -1 && values.indexOf(".") != -1){
            if(emailInputLayout.isErrorEnabled()){
                emailInputLayout.setError("");
                emailInputLayout.setErrorEnabled(false);
            }
            // Passing validation moves focus on to the password field while the email field has focus.
            if(email.hasFocus()) password.requestFocus();
        }else {
            emailInputLayout.setError(getString(R.string.reg2_label1_));
            return false;
        }

        return true;
    }

    private boolean checkPassword(){
        // Eight characters is the minimum. The error is set here but never cleared here;
        // LineTextWatcher clears it when the user types into the focused password field.
        if(password.getText().toString().length() < 8){
            passwordInputLayout.setError(getString(R.string.reg5_warning3));
            return false;
        }
        return true;
    }

    private boolean checkConfurmPassword(){
        String values = password.getText().toString();
        String confPassword = cpassword.getText().toString();
        // The submit check needs an exact, non-empty match, unlike the prefix check in the
        // confirmation watcher.
        if(values.length() == 0 || confPassword.length() == 0 || !values.equals(confPassword)){
            cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
            return false;
        }
        return true;
    }


    private void requestCode() {
        // Checks short-circuit, so only the first failing field gets its error set. checkEmail
        // also moves focus to the password field when it passes while the email field has focus.
        if(!(checkEmail() && checkPassword() && checkConfurmPassword())) {
            ((ProfileAddContactsActivity) getActivity()).showSnackbar(R.string.reg1_alert_title2);
            return;
        }

        // The spinner is shown 20 ms later. If the request fails before then,
        // removeCallbacksAndMessages in onRequestFailed drops this pending show.
        if(waitLayout.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitLayout.setVisibility(View.VISIBLE);
                }
            }, 20);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A shared flag on ClientSingleton is raised before the request is sent.
                ClientSingleton.IS_SMS_CODE_REQUESTED = true;
                final Map map = new HashMap();
                // Only the email is sent at this step. The password stays in its field until the
                // reset request.
                map.put("email", email.getText().toString());

                try {
                    // The connector is signed out before the code is requested.
                    ClientSingleton.getClientConnector().signOut();
                    final Map result = ClientSingleton.getClientConnector().codeRequest(map);
                    MobileApplication.toLog(toString(), "map=" + map + "\nresult=" + result);

                    mHandler.post(new Runnable() {
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            // Because && binds tighter than ||, failure means errcode is present,
                            // or code is present and not "0". For example, {code=0} and {} count
                            // as success, while {code=5} or any errcode counts as failure.
                            if (result.get("errcode") != null || result.get("code") != null
                                    && !"0".equals(result.get("code").toString())) {
                                // A failure with no message just hides the spinner and leaves the
                                // user on the first step.
                                if (result.get("message") != null) {
                                    final String m = result.get("message").toString();
                                    ((ProfileAddContactsActivity) getActivity()).showSnackbar(m);
                                }
                                return;
                            }

                            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.app_name))
                                    .setMessage(getString(R.string.reg1_alert_title6))
                                    .setPositiveButton(getString(R.string.reg2_button_label1), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create();
                            // The button margins are set in onShow because the dialog's buttons
                            // are only laid out once it is shown.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                                    params.setMargins(margin, 0, margin, 0);
                                    positiveButton.setLayoutParams(params);
                                }
                            });
                            alertDialog.show();

                            // A successful code request switches to the code step by hiding llTop
                            // and showing llCode.
                            mView.findViewById(R.id.llTop).setVisibility(View.GONE);
                            mView.findViewById(R.id.llCode).setVisibility(View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    // onRequestFailed hides the spinner and shows the exception message if there
                    // is one.
                    onRequestFailed(e);
                } catch (Throwable throwable) {
                    // Other throwables, such as Errors, are only printed, and the spinner is left
                    // as it is.
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    public void onPasswordReset(){
        // An empty code sets the field error and sends no request.
        if(code.getText().toString().length()==0){
            codeInputLayout.setError(getString(R.string.reg5_warning10));
            return;
        }

        if(waitLayout.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitLayout.setVisibility(View.VISIBLE);
                }
            }, 20);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map map = new HashMap();
                // The password comes from the first-step field, which is hidden but still holds
                // its text.
                map.put("login", login);
                map.put("passw", password.getText().toString());
                map.put("code", code.getText().toString());

                try {
                    MobileApplication.toLog(toString(), "resetPassword login=" + login);
                    final Map result = ClientSingleton.getClientConnector().resetPassword(map);
                    MobileApplication.toLog(toString(), "resetPassword result=" + result);

                    mHandler.post(new Runnable() {
                        public void run() {
                            // This uses the same failure rule as the code request. The spinner is
                            // hidden here only on failure; on success the activity receives the
                            // login and new password.
                            if (result.get("errcode") != null || result.get("code") != null && !"0".equals(result.get("code").toString())) {
                                waitLayout.setVisibility(View.GONE);
                                if (result.get("message") != null) {
                                    final String m = result.get("message").toString();
                                    ((ProfileAddContactsActivity) getActivity()).showSnackbar(m);
                                }
                                return;
                            }
                            ((ProfileAddContactsActivity) getActivity()).resetPassword(login, password.getText().toString());
                        }
                    });

                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    onRequestFailed(e);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    private void onRequestFailed(final Exception e) {
        // Pending callbacks are cleared first, including a delayed spinner show, so the spinner
        // cannot reappear after it is hidden below.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            public void run() {
                waitLayout.setVisibility(View.GONE);
                // A null exception message hides the spinner without showing any snackbar.
                if (e.getMessage() != null) {
                    ((ProfileAddContactsActivity) getActivity()).showSnackbar(e.getMessage());
                }
            }
        });
    }

    /** Returns false if it went back from the code step to the first step, true otherwise. */
    public boolean buttonBackPressed() {
        // llTop being GONE means the screen is on the code step, so going back restores the first
        // step.
        if(mView.findViewById(R.id.llTop).getVisibility() == View.GONE){
            mView.findViewById(R.id.llTop).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.llCode).setVisibility(View.GONE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNext1:
            case R.id.btNext2:
                try {
                    // Visibility of llTop selects the step: visible means request a code,
                    // otherwise submit the reset.
                    if(mView.findViewById(R.id.llTop).getVisibility() == View.VISIBLE)
                        requestCode();
                    else
                        onPasswordReset();

                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                break;
        }
    }

    /**
     * One instance is attached to each of email, password and code. It acts on whichever of those
     * three fields has focus, and once the edited text is non-empty it clears that field's error.
     */
    class LineTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Lower-casing does not affect the outcome, since only the length is tested.
            String values = s.toString().toLowerCase();
            if(values != null && values.length() != 0){
                // The checks run in order: email, then password, then code. Only the first field
                // that has focus is cleared, and if none has focus nothing changes.
                if(email.hasFocus()){
                    if(emailInputLayout.isErrorEnabled()){
                        emailInputLayout.setError("");
                        emailInputLayout.setErrorEnabled(false);
                    }
                } else if(password.hasFocus()) {
                    if(passwordInputLayout.isErrorEnabled()){
                        passwordInputLayout.setError("");
                        passwordInputLayout.setErrorEnabled(false);
                    }
                } else if(code.hasFocus()) {
                    if(codeInputLayout.isErrorEnabled()){
                        codeInputLayout.setError("");
                        codeInputLayout.setErrorEnabled(false);
                    }
                }
            }
        }
    }
}
