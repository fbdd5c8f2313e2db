/*
 * Runs a sign-up form of login, password, password confirmation, email and optional phone. When
 * the login field loses focus, a worker thread asks the client connector whether that login is
 * free, and a free login is kept in checkedLogin so the action button can skip a second lookup.
 * The action button checks the password and email, then sends a signUp request on another thread;
 * on success a dialog offers a button (or the back key) that signs in with the same credentials.
 * After sign-in the activity either opens the contact-adding screen for the entered phone or
 * returns login and password to its caller with result 1, while the back arrow returns 0. Worker
 * threads never touch views themselves; they post UI changes through mHandler or a view's post.
 */
package smile.m1project.activities.newreg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

/**
 * Acts as the click listener for the back arrow (ivAction) and the action label (tvAction), and
 * dispatches on the view id in onClick.
 */
public class NewRegActivity extends PermissionRequestActivity implements View.OnClickListener {

    private AppCompatEditText login;
    private AppCompatEditText password;
    private AppCompatEditText email;
    private AppCompatEditText phone;
    private AppCompatEditText cpassword;

    /**
     * Built during construction on the main thread, so every runnable posted to it runs on the UI
     * thread; worker threads use it to show and hide spinners and alerts.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the last trimmed login that the server reported as free (code "0") during a focus-loss
     * check, and stays empty until then. onClick compares the current login with it to decide
     * whether another lookup is needed.
     */
    private String checkedLogin = "";
    /**
     * Request code for ProfileAddContactsActivity, matched again in onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 44001;


    /**
     * Set to true only on the worker thread, after signUp returns code 0 with no errcode/message
     * pair.
     */
    private boolean isRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_newreg_activity);

        ImageCache ic = MobileApplication.getInstance().getImageCache();

        ImageView ivAction = (ImageButton) findViewById(R.id.ivAction);
        ivAction.setImageBitmap(ic.getSvgBitmap(R.raw.ic_arrow_back_black));
        ivAction.setOnClickListener(this);

        Bitmap bBitmap = ic.getSvgBitmap(R.raw.ic_check_green);
        ImageView ivChecked = (ImageView) findViewById(R.id.ivChecked);
        ivChecked.setImageBitmap(bBitmap);

        findViewById(R.id.tvAction).setOnClickListener(this);

        email = (AppCompatEditText) findViewById(R.id.etEmail);
        phone = (AppCompatEditText) findViewById(R.id.etPhone);

        login = (AppCompatEditText) findViewById(R.id.etLogin);
        login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each field's underline view takes the focus colour while the field is focused
                // and the plain underline colour when focus leaves.
                if (hasFocus) {
                    NewRegActivity.this.findViewById(R.id.vLogin).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_te));
                } else {
                    NewRegActivity.this.findViewById(R.id.vLogin).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_underline));
                }
                // The server lookup runs only when focus leaves the field, so merely entering it
                // sends no request.
                if (hasFocus)
                    return;

                // Passes false so a free login is only remembered in checkedLogin; registration is
                // not started from here.
                checkLogin(false);
            }
        });

        password = (AppCompatEditText) findViewById(R.id.etPassword);
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NewRegActivity.this.findViewById(R.id.vPassword).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_te));
                } else {
                    NewRegActivity.this.findViewById(R.id.vPassword).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_underline));
                }
            }
        });

        cpassword = (AppCompatEditText) findViewById(R.id.etCPassword);
        cpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks on every edit that the confirmation is still a prefix of the password.
                // For example, with password "secret12", typing "sec" is accepted while "sex"
                // alerts. An empty confirmation never alerts and only re-shows the action label if
                // it was hidden.
                if (s.toString().length() != 0 && !password.getText().toString().startsWith(s.toString())) {
                    MobileApplication.showAlert(NewRegActivity.this,getString(R.string.reg5_warning4),"Error");
                } else if (findViewById(R.id.tvAction).getVisibility() == View.GONE) {
                    findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                }
            }
        });
        cpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NewRegActivity.this.findViewById(R.id.vCPassword).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_te));
                } else {
                    NewRegActivity.this.findViewById(R.id.vCPassword).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_underline));
                }
            }
        });

        cpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Go, Done and Next from the keyboard run the full length and equality check;
                // returning false leaves the event unconsumed, so the editor still performs its
                // default action.
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    checkPassword();
                }
                return false;
            }
        });


        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NewRegActivity.this.findViewById(R.id.vEmail).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_te));
                } else {
                    NewRegActivity.this.findViewById(R.id.vEmail).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_underline));
                }
            }
        });


        // While the phone field has focus, the whole login row (llLogin) is hidden, and it comes
        // back when focus leaves.
        findViewById(R.id.etPhone).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NewRegActivity.this.findViewById(R.id.vPhone).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_te));
                    NewRegActivity.this.findViewById(R.id.llLogin).setVisibility(View.GONE);
                } else {
                    NewRegActivity.this.findViewById(R.id.vPhone).setBackgroundColor(NewRegActivity.this.getResources().getColor(R.color.start_underline));
                    NewRegActivity.this.findViewById(R.id.llLogin).setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs after layout, when the label widths are known. Each label gets the widest width:
        // for widths 120, 90, 150, 110 and 100 all five become 150. The listener removes itself,
        // so the widths are set once and the layout changes it causes do not run it again.
        findViewById(R.id.llContent).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextView tvLogin = (TextView) NewRegActivity.this.findViewById(R.id.tvLogin);
                TextView tvPassword = (TextView) NewRegActivity.this.findViewById(R.id.tvPassword);
                TextView tvCPassword = (TextView) findViewById(R.id.tvCPassword);
                TextView tvEmail = (TextView) NewRegActivity.this.findViewById(R.id.tvEmail);
                TextView tvPhone = (TextView) findViewById(R.id.tvPhone);

                // Align all labels to the widest one
                int w1 = Math.max(tvPassword.getWidth(), tvLogin.getWidth());
                int w2 = Math.max(w1, tvCPassword.getWidth());
                int w3 = Math.max(w2, tvEmail.getWidth());
                int w4 = Math.max(w3, tvPhone.getWidth());

                ViewGroup.LayoutParams bp = tvLogin.getLayoutParams();
                bp.width = w4;
                tvLogin.setLayoutParams(bp);

                bp = tvPassword.getLayoutParams();
                bp.width = w4;
                tvPassword.setLayoutParams(bp);

                bp = tvCPassword.getLayoutParams();
                bp.width = w4;
                tvCPassword.setLayoutParams(bp);

                bp = tvEmail.getLayoutParams();
                bp.width = w4;
                tvEmail.setLayoutParams(bp);

                bp = tvPhone.getLayoutParams();
                bp.width = w4;
                tvPhone.setLayoutParams(bp);
                NewRegActivity.this.findViewById(R.id.llEmail).requestLayout();

                // removeOnGlobalLayoutListener exists only from API 16, so older systems use the
                // earlier removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT > 15) {
                    NewRegActivity.this.findViewById(R.id.llContent).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    NewRegActivity.this.findViewById(R.id.llContent).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Focus goes to login only after measuring; its listener reacts only to losing
                // focus, so this just colours its underline.
                login.requestFocus();
            }
        });

        // The whole policy string becomes one URL span; LinkMovementMethod is needed for taps on
        // the span to open the link, and it is set only if not already present.
        String text = getString(R.string.log_policy);
        SpannableString policyLink = new SpannableString(text);
        policyLink.setSpan(new URLSpan("https://www.policy-site.example/terms"), 0, policyLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = (TextView) findViewById(R.id.tvPlicy);
        tv.setText(policyLink);
        if (!(tv.getMovementMethod() instanceof LinkMovementMethod)) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * isChecked true means the action button asked, so a free login goes straight on to password
     * and email checks and registration; false only records the result. A trimmed login under 5
     * characters alerts with no request: "  abcd " trims to "abcd" (length 4). Otherwise the
     * blocking findLogin call runs on a new thread, and the spinner replaces the check mark until
     * it returns.
     */
    private void checkLogin(boolean isChecked) {
        String log = login.getText().toString().trim();
        if (log.isEmpty() || log.length() < 5) {
            MobileApplication.showAlert(this,getString(R.string.reg5_warning1),"Error");
        } else {
            final boolean isAction = isChecked;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The spinner is posted before the blocking call, so it is visible while
                        // the worker waits for findLogin.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.llChecked).setVisibility(View.GONE);
                                findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
                            }
                        });
                        Map<String, Object> map = ClientSingleton.getClientConnector().findLogin(log);
                        MobileApplication.toLog(toString(), "Search new log =" + log + " finded=" + map);
                        // A null map or a missing "code" throws here. The exception is caught
                        // below, which hides the spinner and shows an alert.
                        final String code = map.get("code").toString();
                        // Posting to the login view moves the result handling onto the UI thread,
                        // where the checks below may show alerts.
                        login.post(new Runnable() {
                            @Override
                            public void run() {
                                if ("0".equals(code)) {
                                    // On this path checkedLogin is not updated, so a later press
                                    // of the action button looks the login up again.
                                    if (isAction) {
                                        findViewById(R.id.progressBar2).setVisibility(View.GONE);
                                        findViewById(R.id.llChecked).setVisibility(View.VISIBLE);
                                        if (checkPassword() && checkEmail()) {
                                            onEmailRegistration();
                                        }
                                    } else {
                                        checkedLogin = log;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                                                findViewById(R.id.llChecked).setVisibility(View.VISIBLE);
                                            }
                                        });


                                    }
                                } else {
                                    // Any code other than "0" hides both the spinner and the check
                                    // mark and reports the login as unavailable.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.progressBar2).setVisibility(View.GONE);
                                            findViewById(R.id.llChecked).setVisibility(View.GONE);
                                        }
                                    });


                                    MobileApplication.showAlert(NewRegActivity.this,getString(R.string.reg5_warning2),"Error");
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Covers both a failed lookup and a reply without "code": the spinner is
                        // hidden and the exception message is shown as the alert text.
                        MobileApplication.errorToLog(e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                                MobileApplication.showAlert(NewRegActivity.this, e.getMessage(), "Error");
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Only checks that the text contains "@" and a "." anywhere, so "a@b" fails while "a.b@c"
     * passes, because the dot may come before the "@". The text is not trimmed here, so a lone
     * space counts as non-empty and is rejected only by the "@" test. The same alert text is used
     * for all three failures.
     */
    private boolean checkEmail() {
        String em = email.getText().toString();
        if (em.length() == 0) {
            MobileApplication.showAlert(this, getString(R.string.reg2_label1_),"Error");
            return false;
        }
        if (em.indexOf("@") == -1) {
            MobileApplication.showAlert(this, getString(R.string.reg2_label1_),"Error");
            return false;
        }
        if (em.indexOf("@") != -1 && em.indexOf(".") == -1) {
            MobileApplication.showAlert(this, getString(R.string.reg2_label1_),"Error");
            return false;
        }
        return true;
    }

    /**
     * Trims both fields, then requires at least 8 characters and exact equality. The length check
     * comes first, so a short password reports length even when the two also differ. "pass1234"
     * and "pass1234 " pass after trimming. On success the action label is shown again if it was
     * hidden.
     */
    private boolean checkPassword() {
        String pas = password.getText().toString().trim();
        String cpas = cpassword.getText().toString().trim();
        if (pas.length() < 8) {
            MobileApplication.showAlert(this,getString(R.string.reg5_warning3), "Error");
            return false;
        }

        if (!pas.equals(cpas)) {
            MobileApplication.showAlert(this,getString(R.string.reg5_warning4), "Error");
            return false;
        }
        if (findViewById(R.id.tvAction).getVisibility() == View.GONE) {
            findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the contact screen, including a cancel, finishes sign-up: the trimmed
        // login and password go back to the caller with result 1, and the activity finishes after
        // 50 ms.
        if (requestCode == ADD_CONTACT_ACTIVITY) {
            String pass = password.getText().toString().trim();
            String log = login.getText().toString().trim();

            Intent intent = new Intent();
            intent.putExtra("login", log);
            intent.putExtra("password", pass);
            setResult(1, intent);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NewRegActivity.this.finish();
                }
            }, 50);

        }
    }

    @Override
    public void onClick(View v) {
        // The back arrow posts the keyboard hide at 10 ms and the finish with result 0 at 50 ms,
        // so the keyboard is hidden before the activity closes. The action label looks the login
        // up again (with registration on success) unless the trimmed login equals the last one
        // confirmed free; in that case it checks the password and email and registers directly.
        switch (v.getId()) {
            case R.id.ivAction:

                softkeyDown();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(0);
                        finish();
                    }
                }, 50);
                break;

            case R.id.tvAction:
                if (!checkedLogin.equals(login.getText().toString().trim())) {
                    checkLogin(true);
                } else {
                    if (checkPassword() && checkEmail()) {
                        onEmailRegistration();
                    }
                }
                break;
        }
    }

    /**
     * Locks the form after 50 ms by hiding the action label and showing the spinner and the shadow
     * overlay, then sends signUp on a worker thread. The request map carries email, login, passw
     * and create=true. Failure shows the server message and unlocks the form; success sets
     * isRegistered and opens the confirmation dialog on the UI thread.
     */
    private void onEmailRegistration() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvAction).setVisibility(View.GONE);
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.llShadow).setVisibility(View.VISIBLE);
            }
        }, 50);

        Thread rt = new Thread(new Runnable() {
            @Override
            public void run() {
                String pass = password.getText().toString().trim();
                String log = login.getText().toString().trim();
                String em = email.getText().toString().trim();

                Map<String, Object> map = new HashMap<String, Object> ();
                map.put("email", em);
                map.put("login", log);
                map.put("passw", pass);
                map.put("create", true);

                try {


                    // The map is copied and the password removed from the copy, so the log line
                    // never contains it while the original map still sends it.
                    Map<String, Object> logMap = new HashMap<String, Object>(map);
                    logMap.remove("passw");
                    MobileApplication.toLog("EMAIL", "onSendLoginPassword send map=" + logMap);
                    Map<String, Object>  response = ClientSingleton.getClientConnector().signUp(map);
                    MobileApplication.toLog("EMAIL","onSendLoginPassword map=" + response);


                    // A missing "code" counts as -1, which is a failure. The value is cast to
                    // Integer, so a different type throws and is handled below. Failure means either
                    // errcode and message are both present, or the code is not 0.
                    int code = (response.get("code")!=null?((Integer)response.get("code")):-1);
                    if ((response.get("errcode") != null && response.get("message") != null)
                            || code != 0) {
                        final String message = (String) response.get("message");
                        // When an email was entered and the server sent a message, "phone number"
                        // in that text is replaced by "email": "This phone number is taken"
                        // becomes "This email is taken". A null message stays null.
                        final String msg = email.getText().toString().trim().length() != 0 && message != null? message.replace("phone number", "email"):message;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MobileApplication.showAlert(NewRegActivity.this,msg,NewRegActivity.this.getString(R.string.alert_dialog_title2));
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                                mHandler.removeCallbacks(this);
                            }
                        }, 40);
                        // Its 50 ms delay is counted from after signUp returns, so the unlock runs
                        // after the lock that was posted when the request started.
                        showFormAgain();
                    } else {
                    isRegistered = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageDialog();
                        }
                    });
                }

                } catch (Exception e) {
                    // Exceptions from the request or from the cast of "code" are logged, shown as
                    // an alert with the exception message, and the form is unlocked.
                    MobileApplication.errorToLog(e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MobileApplication.showAlert(NewRegActivity.this, e.getMessage(), "Error");
                        }
                    });
                    showFormAgain();
                }
            }
        });
        rt.start();
    }

    /**
     * Undoes the lock set by onEmailRegistration: the action label comes back and the spinner and
     * shadow are hidden.
     */
    private void showFormAgain() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.llShadow).setVisibility(View.GONE);
            }
        }, 50);
    }


    /**
     * Called on a worker thread from the dialog because signIn blocks. The credentials are stored
     * and the newInstall flag is cleared whenever signIn returns without throwing, even if it
     * returns false. A failed or thrown sign-in re-shows the keyboard and the action label and
     * hides the check mark, spinner and shadow. A successful one opens the contact screen when a
     * phone was entered, with its result handled by onActivityResult; otherwise it returns the
     * credentials with result 1 and finishes after 50 ms.
     */
    private void pressedOK(final String log, final String pass) {
        boolean signed = false;
        try {
            Log.e(toString(), "log= " + log);
            signed = MobileApplication.getInstance().signIn(log, pass);

            ClientSettings.setAuthorizeParams(log, pass);
            ClientSettings.setParameter("newInstall", false);

        } catch (Exception e) {
            MobileApplication.showAlert(this, e.getMessage(),"Error");
        }
        if (!signed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                    }
                    findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivChecked).setVisibility(View.GONE);
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);

                    findViewById(R.id.llShadow).setVisibility(View.GONE);

                }
            });

        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar1).setVisibility(View.GONE );
                    findViewById(R.id.llShadow).setVisibility(View.GONE);

                    String phoneNumber = phone.getText().toString().trim();

                    if (phoneNumber.length() > 0) {
                        Intent intent = new Intent(NewRegActivity.this, ProfileAddContactsActivity.class);
                        // The extras "number" and "phone"=true are what ProfileAddContactsActivity
                        // receives. Its return is caught by ADD_CONTACT_ACTIVITY.
                        intent.putExtra("number", phoneNumber);
                        intent.putExtra("phone", true);
                        startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("login", log);
                        intent.putExtra("password", pass);
                        setResult(1, intent);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NewRegActivity.this.finish();
                            }
                        }, 50);

                    }
                }
            }, 50);
        }
    }


    /**
     * Shows the post-registration notice with a single negative button. Both that button and the
     * back key start pressedOK on a new thread with the trimmed login and password, which are read
     * when the dialog is built.
     */
    private void messageDialog() {
        final String pass = password.getText().toString().trim();
        final String log = login.getText().toString().trim();
        String message = getString(R.string.rec_text_warning);
        String title = getString(R.string.alert_dialog_title1);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(title).setMessage(message)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the key-up of the back key counts, so one press starts a single
                        // sign-in even though both the down and up events reach this listener.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            Thread rt = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    pressedOK(log, pass);
                                }
                            });
                            rt.start();
                        }
                        return false; // Пусть система продолжит
                        // дальнейшую обработку
                    }
                })
                .setNegativeButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Thread rt = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                pressedOK(log, pass);
                            }
                        });
                        rt.start();

                    }
                });
        final AlertDialog ad = builder.create();
        // Taps outside do not close the dialog, so sign-in starts only through the button or the
        // back key.
        ad.setCanceledOnTouchOutside(false);
        // The dialog's buttons can be fetched only once it is shown, so the negative button is
        // given wrap-content size and side margins from alertdialog_margin inside the show
        // listener.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alert = (AlertDialog) dialogInterface;
                Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

                LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int dm = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(dm, 0, dm, 0);
                cancelButton.setLayoutParams(params);
            }
        });
        ad.show();
    }

    /**
     * Hides the soft keyboard for the login and password windows 10 ms later, each through a
     * runnable posted on its own field; each runnable also removes itself from its view's queue
     * once it has run.
     */
    private void softkeyDown() {
        login.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager lManager = (InputMethodManager) MobileApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.hideSoftInputFromWindow(login.getWindowToken(), 0);
                login.removeCallbacks(this);
            }
        }, 10);


        password.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     InputMethodManager lManager = (InputMethodManager) MobileApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                                     lManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
                                     password.removeCallbacks(this);
                                 }
                             }, 10
        );
    }
}
