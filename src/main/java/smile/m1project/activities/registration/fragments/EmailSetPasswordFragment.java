/*
 * Collects an email address, a password and its confirmation, checks them as the user moves
 * between fields, and passes the email and password to the host activity. Both next buttons and
 * the keyboard action on the confirmation field run the same gate: checkEmail, then checkPassword,
 * then onSendEmailPassword, and only while a listener is attached. Text watchers, focus listeners
 * and the two check methods all set or clear the error text on the same three TextInputLayouts.
 * The host must implement OnFragmentInteractionListener, and is also cast to RegistrationActivity
 * or ChangeRegistrationActivity to show or hide the keyboard.
 */
package smile.m1project.activities.registration.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.RegistrationActivity;
import smile.m1project.settings.changeregistration.ChangeRegistrationActivity;

public class EmailSetPasswordFragment extends Fragment implements View.OnClickListener {

    private TextInputLayout passwordInputLayout;
    private TextInputLayout cpasswordInputLayout;
    private TextInputLayout emailInputLayout;
    private AppCompatEditText email;
    private AppCompatEditText password;
    private AppCompatEditText cpassword;
    /**
     * Root view inflated in onCreateView; every view field is filled there, so the listeners and
     * check methods need onCreateView to have run first.
     */
    private View mView;

    /**
     * Set from the host context in onAttach and cleared in onDetach, so the null checks in the
     * send paths stop any send after detach.
     */
    private OnFragmentInteractionListener mListener;

    private Handler handler = new Handler();

    public EmailSetPasswordFragment() {
        // Required empty public constructor
    }

    public static EmailSetPasswordFragment newInstance(String param1, String param2) {
        return new EmailSetPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.registration_set_password_activity, container, false);
        passwordInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_password);
        cpasswordInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_cpassword);
        emailInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_email);
        email = (AppCompatEditText) mView.findViewById(R.id.etEmail);
        password = (AppCompatEditText) mView.findViewById(R.id.etPassword);
        // The shared watcher clears this field's error once text is typed while it has focus.
        password.addTextChangedListener(new LineTextWatcher());
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when the password field gains focus, so leaving the email field for
                // the password field validates the email.
                if (!hasFocus){ return;}
                checkEmail();
            }
        });
        cpassword = (AppCompatEditText) mView.findViewById(R.id.etCPassword);
        cpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While typing, the confirmation only has to be a prefix of the password: with
                // password "secret12", "sec" clears the error but "sex" or "secret123" show it. An
                // empty confirmation also clears it. Exact equality is checked later by
                // checkPassword.
                if (s.toString().length()!=0 && !password.getText().toString().startsWith(s.toString())){
                    cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
                }else{
                    // Setting empty error text and then disabling the error removes the error line
                    // and the space reserved for it.
                    cpasswordInputLayout.setError("");
                    cpasswordInputLayout.setErrorEnabled(false);
                }
            }
        });
        cpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){ return;}
                // Gaining focus on the confirmation field flags a password under 8 characters, so
                // a 7-character "abc1234" shows warning3 here.
                if (password.getText().toString().length() < 8) {
                    passwordInputLayout.setError(getString(R.string.reg5_warning3));
                } else {
                    // The error is cleared only if one is showing, which leaves a field without an
                    // error untouched.
                    if (passwordInputLayout.isErrorEnabled()){
                        passwordInputLayout.setError("");
                        passwordInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });
        cpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any exception from the checks or the listener is logged here instead of escaping
                // into the text view's key handling.
                try {
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (mListener != null) {
                            // On success checkEmail also moves focus to the password field before
                            // checkPassword runs.
                            if (checkEmail()) {
                                if (checkPassword()) {
                                    mListener.onSendEmailPassword(email.getText().toString(), password.getText().toString());
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
                // Not consuming the action lets the text view's default action run after the
                // checks.
                return false;
            }
        });
        email.addTextChangedListener(new LineTextWatcher());
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action on the email field only validates and consumes the event;
                // focus moves to the password field only if checkEmail succeeds.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    checkEmail();
                    return true;
                }
                return false;
            }
        });
        // Both next buttons use this fragment's onClick.
        mView.findViewById(R.id.btNext1).setOnClickListener(this);
        mView.findViewById(R.id.btNext2).setOnClickListener(this);
        email.requestFocus();
        // Any host that is not a RegistrationActivity is cast to ChangeRegistrationActivity, so
        // any other host type throws ClassCastException.
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).showKeyboard(email, true);
        }else {
            ((ChangeRegistrationActivity) getActivity()).showKeyboard(email, true);
        }

        return mView;
    }

    /**
     * Uses the same host-type switch as onCreateView, passing false to close the keyboard.
     */
    public void hideKeyboard(){
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).showKeyboard(email, false);
        }else {
            ((ChangeRegistrationActivity) getActivity()).showKeyboard(email, false);
        }
    }

    /**
     * A loose format check: the text must be non-empty and contain both '@' and '.' anywhere, so
     * "user@host" fails while "a.b@c" passes. On success it clears any email error and moves focus
     * to the password field. On failure it shows reg2_label1_.
     */
    private boolean checkEmail() {
        String text = email.getText().toString();
        if (text.length() != 0 && text.indexOf("@") != -1 && text.indexOf(".") != -1) {

            if (emailInputLayout.isErrorEnabled()) {
                emailInputLayout.setError("");
                emailInputLayout.setErrorEnabled(false);
            }
            password.requestFocus();
            return true;
        }else{
            emailInputLayout.setError(getString(R.string.reg2_label1_));
        }
        return false;
    }
    /**
     * Checks length before equality and sets only the first error found, so "short" against
     * "short" fails on length alone. Returns true only for 8 or more characters matching the
     * confirmation exactly. The locals hide the fields of the same name, hence this.password.
     */
    private boolean checkPassword(){
        String password = this.password.getText().toString();
        String cpassword = this.cpassword.getText().toString();
        if (password.length() < 8) {
            passwordInputLayout.setError(getString(R.string.reg5_warning3));
            return false;
        }
        if (!password.equals(cpassword)) {
            cpasswordInputLayout.setError(getString(R.string.reg5_warning4));
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener interface; otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shared by the email and password fields. The error it clears belongs to whichever of those
     * two fields has focus, not to the field that raised the event.
     */
    class LineTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String st = s.toString().toLowerCase();
            // Nothing is cleared when the text becomes empty, so deleting everything leaves any
            // error shown.
            if (st != null && st.length() != 0) {
                if (email.hasFocus()) {
                    if (emailInputLayout.isErrorEnabled()) {
                        emailInputLayout.setError("");
                        emailInputLayout.setErrorEnabled(false);
                    }
                }else
                if (password.hasFocus()){
                    if (passwordInputLayout.isErrorEnabled()) {
                        passwordInputLayout.setError("");
                        passwordInputLayout.setErrorEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Same gate as the confirmation field's keyboard action: the email check must pass before
        // the password is checked, and only then is the host called.
        if (mListener != null) {
            if (checkEmail()) {
                if (checkPassword()) {
                    mListener.onSendEmailPassword(email.getText().toString(), password.getText().toString());
                }
            }
        }
    }

    /**
     * The host receives the raw field text only after both checks pass.
     */
    public interface OnFragmentInteractionListener {
        void onSendEmailPassword(String email, String pass);
    }
}
