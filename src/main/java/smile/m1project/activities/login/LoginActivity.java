/*
 * Shows a login screen that fills its login and password fields from the launching intent or from
 * saved settings, checks them, and signs in on a background task. Submitting goes through
 * validateForm and then pressedOK. That call either finishes at once when the connector's current
 * user matches the typed name and is not offline, or it starts the registration task. When a user
 * was already present, that task first signs out and clears storage, then signs in and stores the
 * credentials. changePercentage swaps the action button for a progress bar and shadow around the
 * task. A receiver registered in onCreate and unregistered in onDestroy closes the screen on an
 * exit broadcast, and onStart/onStop publish this activity as the application's child activity
 * while it is visible.
 */
package smile.m1project.activities.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

/**
 * Result codes set before finishing: 0 on back, or on the back button when there is no current
 * user; -5 when a current user exists and is kept; -1 after a sign-in with no earlier user; 10009
 * after a sign-in that replaced an existing user; RESULT_CANCELED on the exit broadcast.
 */
public class LoginActivity extends PermissionRequestActivity implements View.OnClickListener {

    public static String START_LOGIN = "smile.ucclient.onStartLogin";

    private String userName;
    private String password;
    private AppCompatEditText inputLogin;
    private AppCompatEditText inputPassword;
    /**
     * Request code for the forgot-password screen. onActivityResult does not compare against it,
     * so any RESULT_OK reply that carries data refills the fields.
     */
    private int FOGOT_PASSWORD_ACTIVITY = 30001;
    private boolean errorLastLogin = false;
    private LoadingBroadcastReceiver loadingBroadcastReceiver;
    /**
     * Set by the focus listeners below. softkeyDown reads these flags to decide which field's
     * window token to use when hiding the keyboard.
     */
    private boolean showKeyBoardPassword;
    private boolean showKeyBoardLogin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_login_activity);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // The keyboard starts hidden. requestFocus switches the window to ALWAYS_VISIBLE when a
        // validation check moves focus to a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Listens for both the loading-progress and the exit actions, but LoadingBroadcastReceiver
        // acts only on the exit action.
        IntentFilter intentToReceiveFilter = new IntentFilter(Constants.LOADING_PROGRESS_MESSAGE);
        intentToReceiveFilter.addAction(Constants.ON_EXIT);
        loadingBroadcastReceiver = new LoadingBroadcastReceiver();
        registerReceiver(loadingBroadcastReceiver, intentToReceiveFilter);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        ImageButton buttonBack = (ImageButton) findViewById(R.id.ivAction);

        buttonBack.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_arrow_back_black));
        buttonBack.setOnClickListener(this);

        findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        findViewById(R.id.tvAction).setOnClickListener(this);

        inputPassword = (AppCompatEditText) findViewById(R.id.etStartPassword);
        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO, DONE and NEXT all submit. Returning true consumes the action, so NEXT does
                // not move focus on to another view.
                if ((actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE)
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // A failed check shows its alert here and stops, so pressedOK's own second
                    // check is not reached and no second alert appears.
                    if (validateForm()) {
                        pressedOK();
                    }
                    return true;
                }
                return false;
            }
        });
        inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MobileApplication.toLog(toString(), "onFocusChange hasFocus=" + hasFocus);
                showKeyBoardPassword = hasFocus;
                if (showKeyBoardPassword) {
                    findViewById(R.id.vPassword).setBackgroundColor(getResources().getColor(R.color.start_te));
                } else {
                    findViewById(R.id.vPassword).setBackgroundColor(getResources().getColor(R.color.start_underline));
                }
            }
        });


        inputLogin = (AppCompatEditText) findViewById(R.id.etStartLogin);
        inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MobileApplication.toLog(toString(), "onFocusChange hasFocus=" + hasFocus);
                showKeyBoardLogin = hasFocus;
                if (showKeyBoardLogin) {
                    findViewById(R.id.vLogin).setBackgroundColor(getResources().getColor(R.color.start_te));
                } else {
                    findViewById(R.id.vLogin).setBackgroundColor(getResources().getColor(R.color.start_underline));
                }
            }
        });
        inputPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The action button becomes visible once the password reaches 8 characters, for
                // example on the eighth typed character. Prefilled text set below also passes
                // through this watcher, so a saved 8-character password shows the button at once.
                // Only changePercentage hides the button again.
                if (s.toString().length() >= 8) {
                    findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                }
            }
        });
        Intent intent = getIntent();
        // Intent extras take priority over saved settings. A missing password extra gives null,
        // which the field shows as empty text.
        if (intent != null && intent.getStringExtra("login") != null) {
            String startLogin = intent.getStringExtra("login");
            String password = intent.getStringExtra("password");
            inputLogin.setText(startLogin);
            inputPassword.setText(password);
        } else {
            // fall back to the last saved credentials
            try {
                // Any failure while reading settings is only logged, and the fields stay empty.
                String login = ClientSettings.getLogin();
                String password = ClientSettings.getPassword();
                if (login != null) {
                    inputLogin.setText(login);
                }
                if (password != null) {
                    inputPassword.setText(password);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }

        String longPolicy = getString(R.string.log_policy);
        SpannableString policyLink = new SpannableString(longPolicy);
        // The whole policy string becomes one link span. LinkMovementMethod is needed so that taps
        // on the span are handled as link clicks.
        policyLink.setSpan(new URLSpan("https://www.vendor.example/terms"), 0, policyLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView ivPolicy = (TextView) findViewById(R.id.tvPlicy);
        ivPolicy.setText(policyLink);
        if (!(ivPolicy.getMovementMethod() instanceof LinkMovementMethod)) {
            ivPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Gives both labels the width of the wider one so the two fields line up. For example,
        // widths 120 and 90 both become 120. The listener removes itself after the first pass, so
        // the layout changes it makes do not trigger it again. removeOnGlobalLayoutListener exists
        // from API 16; the older name is used below that level.
        findViewById(R.id.llContent).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TextView tvLogin = (TextView) findViewById(R.id.tvLogin);
                        TextView tvPassword = (TextView) findViewById(R.id.tvPassword);
                        int w = tvPassword.getWidth() > tvLogin.getWidth() ? tvPassword.getWidth() : tvLogin.getWidth();
                        ViewGroup.LayoutParams loginParams = tvLogin.getLayoutParams();
                        loginParams.width = w;
                        tvLogin.setLayoutParams(loginParams);
                        ViewGroup.LayoutParams passwordParams = tvPassword.getLayoutParams();
                        passwordParams.width = w;
                        tvPassword.setLayoutParams(passwordParams);
                        if (Build.VERSION.SDK_INT > 15) {
                            findViewById(R.id.llContent).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            findViewById(R.id.llContent).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Registered in onCreate, so it also closes a paused screen. Errors from unregistering
            // are ignored, and the reference is dropped.
            unregisterReceiver(loadingBroadcastReceiver);
        } catch (Exception e) {

        }
        loadingBroadcastReceiver = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        // Hides the keyboard first, then returns result 0 with an empty intent.
        softkeyDown();
        setResult(0, new Intent());
        super.finish();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * changePercentage run on the UI thread, whichever thread calls it.
     */
    Handler mHandler = new Handler();

    /**
     * A percentage of 0 means busy: hide the button and show the progress bar and shadow. Any
     * other value restores the form. onPreExecute passes 0 and a failed sign-in passes 8.
     */
    public void changePercentage(final int percentage) {
        if (percentage == 0) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.tvAction).setVisibility(View.GONE);
                    findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
                    findViewById(R.id.llShadow).setVisibility(View.VISIBLE);
                }
            });

        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar2).setVisibility(View.GONE);
                    findViewById(R.id.llShadow).setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivAction) {
            softkeyDown();
            // Both branches finish after a 50 ms delay, later than the 10 ms keyboard-hide
            // runnable that softkeyDown posts. The result is -5 when a current user exists and 0
            // otherwise.
            ContactInfo userInfo = ClientSingleton.getClientConnector().getUserInfo(false);
            if (userInfo != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginActivity.this.setResult(-5);
                        LoginActivity.this.finish();
                    }
                }, 50);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginActivity.this.setResult(0);
                        LoginActivity.this.finish();
                    }
                }, 50);

            }
        } else if (id == R.id.tvAction) {
            if (validateForm()) {
                pressedOK();
            }
        } else if (id == R.id.tvForgotPassword) {
            // Only the login is required here. The recovery screen receives the login, a password
            // flag of true and a mode of false.
            if (!validateLogin()) {
                return;
            }
            Intent add = new Intent(this, ProfileAddContactsActivity.class);
            add.putExtra("login", inputLogin.getText().toString());
            add.putExtra("password", true);
            add.putExtra("mode", false);

            startActivityForResult(add, FOGOT_PASSWORD_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog("LoginActivity", "onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);
        // Only an OK result with data refills the fields. Missing extras come back as null and
        // clear the matching field.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            MobileApplication.toLog("LoginActivity", "onActivityResult data.getStringExtra(\"login\") : "
                    + data.getStringExtra("login"));
            inputPassword.setText(data.getStringExtra("password"));
            inputLogin.setText(data.getStringExtra("login"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the login first, so at most one alert appears and focus lands on the first empty
     * field.
     */
    private boolean validateForm() {
        if (!validateLogin()) {
            return false;
        }

        if (!validatePassword()) {
            return false;
        }
        return true;
    }

    private boolean validateLogin() {
        if (inputLogin.getText().toString().trim().isEmpty()) {
            MobileApplication.showAlert(LoginActivity.this, this.getString(R.string.reg5_warning1), "Error");
            requestFocus(inputLogin);
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        // Focus moves to the password field even when it is valid, so a successful check also
        // leaves focus there.
        requestFocus(inputPassword);
        if (inputPassword.getText().toString().trim().isEmpty()) {
            MobileApplication.showAlert(LoginActivity.this, this.getString(R.string.reg5_warning3), "Error");
            requestFocus(inputPassword);
            return false;
        }
        return true;

    }

    private void requestFocus(View view) {
        // Switches the keyboard mode only if the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void pressedOK() {
        // Rechecked here because both the editor action and the action button can reach this
        // method.
        if (!validateForm()) {
            return;
        }
        // Kept in fields because the registration task reads them on its background thread.
        userName = inputLogin.getText().toString();
        password = inputPassword.getText().toString();

        MobileApplication.toLog(toString(), "LoginDialogActivity pressedOK");

        softkeyDown();

        ContactInfo userInfo = ClientSingleton.getClientConnector().getUserInfo(false);
        // reload is true whenever the connector reports any user info, and userId is that object's
        // string form.
        boolean reload = userInfo != null;
        String userId = userInfo != null ? userInfo.toString() : null;

        // Signs in again when there is no current user, when its string differs from the typed
        // login, or when it is offline. For example, with a current online "user1" and "user1"
        // typed, the screen returns -5 at once. Typing "user2" runs the task with userId "user1"
        // and reload true.
        if (userId == null || userId.isEmpty() || !userId.equals(userName) || userInfo.getState() == ContactInfo.STATE_OFFLINE) {
            registration reg = new registration();
            // Both values go in as a single Object[] of userId then reload, and doInBackground
            // reads them back by index.
            reg.execute(new Object[][]{{userId, reload}});
        } else {
            setResult(-5);
            finish();
        }
    }

    private void deleteUser() {
        // Deletes objects.ser from the files storage directory. The boolean result of delete is
        // ignored.
        File file = new File(FileLocation.getFilesStorageDirectory(), "objects.ser");

        file.delete();
    }

    private void softkeyDown() {
        if (showKeyBoardPassword || showKeyBoardLogin) {
            // Only one field's token is used. When both flags are set, the login field wins. The
            // hide call is posted 10 ms later on that field.
            if (showKeyBoardLogin) {
                inputLogin.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) MobileApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputLogin.getWindowToken(), 0);
                        inputLogin.removeCallbacks(this);
                    }
                }, 10);
            } else {
                inputPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) MobileApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
                        inputPassword.removeCallbacks(this);
                    }
                }, 10);
            }
        }
    }

    /**
     * Runs the sign-in off the UI thread. onPreExecute and onPostExecute toggle the busy state on
     * the UI thread around it.
     */
    class registration extends AsyncTask<Object[], Void, Boolean> {

        String userId;
        boolean reload = false;

        @Override
        protected Boolean doInBackground(Object[]... params) {
            userId = (String) params[0][0];
            reload = (boolean) params[0][1];
            // When an earlier user existed, clears notifications, signs out, empties the store
            // directories and waits 1.5 s. Any error is only printed, so the sign-in below is
            // still attempted.
            if (userId != null) {
                try {
                    NotificationsUtils.clearNotification();
                    ClientSingleton.getClientConnector().signOut();
                    FileUtils.clearStoreDirectories();
                    Thread.sleep(1500);
                    MobileApplication.toLog(toString(), "LoginDialogActivity delete userId=" + userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean signInSuccess = false;
            try {
                // The credentials and the newInstall flag are saved right after signIn returns,
                // whatever it returns. They are skipped only when signIn throws.
                signInSuccess = MobileApplication.getInstance().signIn(userName, password);

                ClientSettings.setAuthorizeParams(userName, password);
                ClientSettings.setParameter("newInstall", false);

                // The directories are created again only when the earlier clean-up removed them.
                if (userId != null) {
                    FileLocation.createDirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errorText = e.getMessage();
                // A "Forbidden" message is replaced with a readable one, and other messages are
                // shown as they are. signInSuccess stays false, so onPostExecute treats this as a
                // failure.
                if ("Forbidden".equals(errorText)) {
                    errorText = "Wrong login or password";
                }
                ClientSingleton.showAlert(LoginActivity.this, errorText, "Error");
            }
            return signInSuccess;
        }

        @Override
        protected void onPreExecute() {
            changePercentage(0);
        }

        @Override
        protected void onPostExecute(Boolean registration) {
            super.onPostExecute(registration);
            MobileApplication.toLog(toString(), "LoginDialogActivity registration=" + registration);
            // On failure, 8 (non-zero) restores the button and the keyboard is toggled back. On
            // success, 10009 marks a replaced user and -1 a fresh one.
            if (!registration) {
                changePercentage(8);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            } else {
                setResult(reload ? 10009 : -1);
                finish();
            }
        }
    }

    /**
     * The exit action closes the screen with RESULT_CANCELED after 50 ms. The loading-progress
     * action is only logged.
     */
    class LoadingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            android.util.Log.e(toString(), "action=" + action);
            if (Constants.ON_EXIT.equals(action)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginActivity.this.setResult(Activity.RESULT_CANCELED);
                        LoginActivity.this.finish();
                    }
                }, 50);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Published as the application's child activity only between onStart and onStop.
        MobileApplication.setChildActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MobileApplication.setChildActivity(null);
    }

}
