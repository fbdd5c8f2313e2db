/*
 * Lets the user enter and confirm a new password, then sends a change request using the stored old
 * password and hands the new credentials back to the calling screen. Two text watchers and a focus
 * listener give live feedback: typing clears the password error, the confirmation must stay a
 * prefix of the password, and focusing the confirmation checks the minimum length of 8. Either
 * submit button runs onPasswordChange, which calls checkPassword before doing anything else. The
 * back arrow closes the screen without setting a result.
 */
package smile.m1project.settings.changepassword;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.SendRequest;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class ChangePasswordActivity extends PermissionRequestActivity implements View.OnClickListener {

    /**
     * New password typed by the user; its text is what gets sent and returned to the caller.
     */
    private AppCompatEditText password;
    /**
     * Confirmation field, compared against password both while typing and on submit.
     */
    private AppCompatEditText cpassword;

    /**
     * Wrappers that display the validation errors for the two fields above.
     */
    private TextInputLayout passwordInputLayout;
    private TextInputLayout cpasswordInputLayout;

    public ChangePasswordActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_pass_activity);

        final ImageCache ic = MobileApplication.getInstance().getImageCache();
        final ImageButton ib = (ImageButton) findViewById(R.id.ivAction);
        ib.setImageBitmap(ic.getSvgBitmap(R.raw.ic_arrow_back_black));
        ib.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.profile_change_password));
        init();
    }

    private void init() {

        passwordInputLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        cpasswordInputLayout = (TextInputLayout) findViewById(R.id.input_layout_cpassword);

        password = (AppCompatEditText) findViewById(R.id.etPassword);
        password.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The error is cleared only if one is showing, so any edit removes a too-short
                // message set by the focus check or by checkPassword.
                if (passwordInputLayout.isErrorEnabled()) {
                    passwordInputLayout.setError("");
                    passwordInputLayout.setErrorEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cpassword = (AppCompatEditText) findViewById(R.id.etCPassword);
        cpassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // the confirmation must stay a prefix of the entered password
                String pass = s.toString();
                // Example: with password "abcdefgh", typing "abc" shows no error, "abx" shows the
                // mismatch error, and clearing the field removes it.
                if (pass.length() != 0 && !password.getText().toString().startsWith(pass)) {
                    cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
                } else {
                    cpasswordInputLayout.setError("");
                    cpasswordInputLayout.setErrorEnabled(false);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus triggers the check; leaving the field does nothing.
                if (!hasFocus) return;

                // A 7-character password shows the too-short error as soon as the user moves to
                // the confirmation field.
                if (password.getText().toString().length() < 8) {
                    passwordInputLayout.setError(getString(R.string.reg5_warning3));
                } else {
                    if (passwordInputLayout.isErrorEnabled()) {
                        passwordInputLayout.setError("");
                        passwordInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        cpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the keyboard action to the default handling.
                return false;
            }
        });

        // Both buttons submit the same way through onClick.
        findViewById(R.id.btNext1).setOnClickListener(this);
        findViewById(R.id.btNext2).setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onPasswordChange() {
        if (!checkPassword())
            return;

        // The old password comes from ClientSettings; if it is null or empty, nothing is sent and
        // the screen stays open with no message.
        String oldPassword = ClientSettings.getPassword();
        Log.e(getClass().getSimpleName(), "prefs done");

        final String pass = password.getText().toString();

        if (oldPassword != null && oldPassword.length() > 0 && pass != null) {
            SendRequest.changePassword(this, oldPassword, pass);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("login", ClientSettings.getLogin());
            returnIntent.putExtra("password", pass);
            // Result code 1 carries the login and new password. The screen closes right after
            // changePassword is called, and this method does not check the outcome of the request.
            setResult(1, returnIntent);
            finish();
        }
    }

    private boolean checkPassword() {
        String pass = password.getText().toString();
        String cpass = cpassword.getText().toString();

        // Length is checked before equality, so only one error shows at a time: "abc"/"abc" fails
        // on length, while "abcdefgh"/"abcdefgi" fails on mismatch.
        if (pass.length() < 8) {
            passwordInputLayout.setError(getString(R.string.reg5_warning3));
            return false;
        }

        if (!pass.equals(cpass)) {
            cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than these three ids are ignored.
        switch (v.getId()) {
            case R.id.ivAction:
                finish();
                break;
            case R.id.btNext1:
            case R.id.btNext2:
                onPasswordChange();
                break;
        }

    }

}
