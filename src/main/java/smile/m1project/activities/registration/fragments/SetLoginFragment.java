/*
 * Collects a login name on a registration screen, checks its length locally, then asks the server
 * whether the name is free before passing it to the host activity. Typing clears a shown error
 * once the length is back in range. The keyboard's Go, Done and Next actions and both next buttons
 * all run the same check. The server lookup runs on a background thread and its answer is posted
 * back through the shared handler. There a non-zero code shows an error and code "0" hands the
 * text to the listener set in onAttach.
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

import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.RegistrationActivity;
import smile.m1project.settings.changeregistration.ChangeRegistrationActivity;

public class SetLoginFragment extends Fragment implements View.OnClickListener {
  private OnFragmentInteractionListener mListener;

  private View mView;
  private AppCompatEditText login;
  private TextInputLayout loginInputLayout;

  /**
   * Bound to the looper of the thread that constructs the fragment, normally the main thread. The
   * lookup thread posts its result through it so the views are only touched on that thread.
   */
  private Handler handler = new Handler();

  public SetLoginFragment() {
    // Required empty public constructor
  }

  public static SetLoginFragment newInstance(String param1, String param2) {
    SetLoginFragment fragment = new SetLoginFragment();
    Bundle args = new Bundle();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.registration_set_login_activity, container, false);

    loginInputLayout = mView.findViewById(R.id.input_layout_login);
    login = (AppCompatEditText) mView.findViewById(R.id.etLogin);

    login.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String str = s.toString();
        // Clears the error only when the length is 5 through 21. The error itself is set only by
        // isLoginEnterred, so typing alone never raises one.
        if (str.length() >= 5 && str.length() < 22) {
          if (loginInputLayout.isErrorEnabled()) {
            loginInputLayout.setError("");
            loginInputLayout.setErrorEnabled(false);
          }
        }
      }
    });

    login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Each of these three IME actions runs the check and consumes the event. Any other action
        // returns false so default handling continues.
        if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
         checkLogin();
          return true;
        }
        return false;
      }
    });

    mView.findViewById(R.id.btNext1).setOnClickListener(this);
    mView.findViewById(R.id.btNext2).setOnClickListener(this);

    // The fragment must be hosted by one of these two activity types, since the host is cast to
    // one of them to open the keyboard on the login field.
    if(getActivity() instanceof RegistrationActivity){
      ((RegistrationActivity) getActivity()).showKeyboard(login, true);
    } else {
      ((ChangeRegistrationActivity) getActivity()).showKeyboard(login, true);
    }

    return mView;
  }

  /**
   * Accepts 5 to 22 characters inclusive. For example, "abcd" (4 characters) sets the warning and
   * returns false, and checkLogin then stops without clearing it.
   */
  public boolean isLoginEnterred() {
    String str = login.getText().toString();
    if (str.length() >= 5 && str.length() <= 22) {
      return true;
    }

    loginInputLayout.setError(getString(R.string.reg5_warning1));

    return false;
  }

  @Override
  public void onClick(View v) {
    checkLogin();
  }

  public void checkLogin() {
    if (isLoginEnterred()) {
      // Captured before the thread starts, so the lookup sends exactly the value that passed the
      // length check.
      final String log = login.getText().toString();
      if (loginInputLayout.isErrorEnabled()) {
        loginInputLayout.setError("");
        loginInputLayout.setErrorEnabled(false);
      }

      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // The lookup runs off the UI thread. If the call throws or the result has no "code"
            // entry, the exception lands in the catch below and is only logged, so the screen
            // shows no outcome.
            final Map map = ClientSingleton.getClientConnector().findLogin(log);
            MobileApplication.toLog(toString(), "Search new log =" + log + " finded=" + map);
            final String code = map.get("code").toString();
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Nothing to show on a screen that was left while the lookup ran.
                if (!isAdded())
                  return;
                // Only code "0" lets the login through. Any other value shows the name-taken
                // warning and the listener is not called.
                if (!"0".equals(code)) {
                  loginInputLayout.setError(getString(R.string.reg5_warning2));
                } else {
                  if (mListener != null) {
                    mListener.onSendLogin(login.getText().toString());
                  }
                }
              }
            });
          } catch (Exception e) {
            MobileApplication.errorToLog(e);
          }

        }
      }).start();


    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host context must implement the listener; otherwise attaching throws and the fragment
    // cannot be used.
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
    // Cleared on detach so a lookup that finishes later does not call the old host; the null check
    // before onSendLogin relies on this.
    mListener = null;
  }

  public interface OnFragmentInteractionListener {
    void onSendLogin(String login);
  }

}
