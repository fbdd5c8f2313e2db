/*
 * Collects an email address plus "public" and "notify" flags for the hosting activity. On either
 * next button it validates the address, asks for confirmation, and then sends the address in a
 * code request on a background thread. Overlay and result handling are posted back through a
 * Handler. When the reply's "code" is "0", the address and flags go to the host through
 * OnListFragmentInteractionListener; otherwise the reply's message or the exception message is
 * shown with the host's showSnackbar. The code field's text only drives its own empty-field error.
 */
package smile.m1project.profiles.addcontacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

public class AddEmailFragment extends Fragment implements View.OnClickListener
{

    /**
     * Assigned in onAttach and cleared in onDetach; the delayed result runnable checks it for null
     * because the reply can arrive after detach.
     */
    private OnListFragmentInteractionListener mClickListener;
    private AppCompatEditText email;
    private AppCompatEditText code;
    private View mView;
    private AppCompatCheckBox check;
    private AppCompatCheckBox ncheck;
    private RelativeLayout waitLayout;
    /**
     * Created with the looper of the thread that constructs the fragment; the background request
     * posts all overlay and result work through it.
     */
    private Handler mHandler = new Handler();
    private TextInputLayout codeInputLayout;
    private TextInputLayout emailInputLayout;

    public AddEmailFragment() {
    }

    @SuppressWarnings("unused")
    public static AddEmailFragment newInstance(String param1, String param2) {
        AddEmailFragment fragment = new AddEmailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.profile_fragment_add_email, container, false);
        waitLayout =(RelativeLayout)mView.findViewById(R.id.pbcontainer);
        check=(AppCompatCheckBox)mView.findViewById(R.id.checkpublic);
        check.setButtonDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.pref_checkbox));
        ncheck=(AppCompatCheckBox)mView.findViewById(R.id.checknotify);
        ncheck.setButtonDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.pref_checkbox));
        codeInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_code);
        code = (AppCompatEditText) mView.findViewById(R.id.etCode);
        // Any edit removes a shown error; disabling the error also collapses the space
        // TextInputLayout reserves for it.
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (codeInputLayout.isErrorEnabled()) {
                    codeInputLayout.setError("");
                    codeInputLayout.setErrorEnabled(false);
                }
            }

        });
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, Done and Go are consumed (returns true), so the keyboard does not move
                // focus; they only flag an empty code. Other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT  || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
                {
                    try
                    {
                        if (code.getText().toString().length()==0) codeInputLayout.setError(getString(R.string.reg5_warning10));
                    }catch (Exception error){MobileApplication.errorToLog(error);}
                    return true;
                }
                return false;
            }
        });

        emailInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_email);
        email = (AppCompatEditText) mView.findViewById(R.id.etEmail);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (emailInputLayout.isErrorEnabled()) {
                    emailInputLayout.setError("");
                    emailInputLayout.setErrorEnabled(false);
                }
            }

        });
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT  || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
                {
                    checkEmail();
                    return true;
                }
                return false;
            }
        });
        // The cast requires the host to be ProfileAddContactsActivity. When it holds an old value,
        // the field is filled and disabled so that address is the one submitted.
        ProfileAddContactsActivity activity=(ProfileAddContactsActivity)getActivity();
        String value=activity.getOldValue();
        if (value!=null)
        {
            email.setText(value);
            email.setEnabled(false);
        }
        mView.findViewById(R.id.btNext1).setOnClickListener(this);
        mView.findViewById(R.id.btNext2).setOnClickListener(this);
        return mView;

    }

    /**
     * Проверка email
     */
    private boolean checkEmail()
    {
        String value= email.getText().toString();

        // The check is loose: the text must be non-empty and contain "@" and "." anywhere. "a@b"
        // fails (no dot); "x.y@z" passes.
        if(value.length()==0 || value.indexOf("@")==-1 || value.indexOf(".")==-1)
        {
            emailInputLayout.setError(getString(R.string.reg2_label1_));
            return false;
        }
        else
        {
            if (emailInputLayout.isErrorEnabled()) {
                emailInputLayout.setError("");
                emailInputLayout.setErrorEnabled(false);
            }
            return true;
        }
    }

    /**
     * Runs only after a valid address; the request starts only when the user confirms with the
     * positive button. Dismissing the dialog sends nothing.
     */
    public void onEmailEntered()
    {
        if (checkEmail()==false) return ;
        final ProfileAddContactsActivity context= (ProfileAddContactsActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1)).setMessage(getString(R.string.reg6_warning2))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // codeRequest blocks, so it runs on a new thread; every view change from
                        // here is posted to mHandler.
                        final Thread t=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The overlay is shown after a 20 ms delay, and only if it was not
                                // already visible when checked.
                                if (waitLayout.getVisibility()!= View.VISIBLE)
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitLayout.setVisibility(View.VISIBLE);
                                        }
                                    },20);
                                Map<String, Object> map = new HashMap();
                                map.put("email", email.getText().toString());
                                try
                                {
                                    MobileApplication.toLog(toString(),"map="+map);
                                    // Returns a map whose "code" entry decides the outcome; the 50
                                    // ms delayed runnable hides the overlay before acting on it.
                                    final Map<String, Object> result = ClientSingleton.getClientConnector().codeRequest(map);
                                    MobileApplication.toLog(toString(),"result="+result);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitLayout.setVisibility(View.GONE);
                                            // String.valueOf turns a missing code into "null", so
                                            // a reply without "code" takes the failure branch. An
                                            // Integer 0 gives "0" and succeeds; a code of 3 shows
                                            // the reply's "message" if it is non-null.
                                            String ccode=String.valueOf( result.get("code"));
                                            if (!"0".equals(ccode))
                                            {
                                                String message=(String)result.get("message");
                                                if (message!=null)
                                                    context.showSnackbar(message);
                                            }
                                            else if (mClickListener!=null) {
                                                // The address and both checkbox states are read at
                                                // this moment on the main thread, not when the
                                                // request was sent.
                                                mClickListener.onEmailEntered(email.getText().toString(),check.isChecked(),ncheck.isChecked());
                                            }
                                            mHandler.removeCallbacks(this);
                                        }
                                    },50);

                                }
                                catch (Exception error)
                                {
                                    MobileApplication.errorToLog(error);
                                    // The overlay is always hidden on failure, but the dialog only
                                    // appears when the exception has a non-null message.
                                    final String message=error.getMessage();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitLayout.setVisibility(View.GONE);
                                            if (message!=null)
                                                context.showSnackbar(message);
                                        }
                                    },50);
                                }

                            }
                        });
                        t.start();
                    }
                });
        AlertDialog  alertDialog= builder.create();
        // Same button styling as the host's showSnackbar: the positive button exists only once
        // shown, then gets wrap-content size and side margins.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog mAlertDialog = (AlertDialog) dialog;
                Button positiveButton=mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin=MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin,0,margin,0);
                positiveButton.setLayoutParams(params);
            }
        });
        alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        // Fails fast with a RuntimeException when the host does not implement the interface; the
        // listener is stored before super.onAttach runs.
        if (context instanceof AddEmailFragment.OnListFragmentInteractionListener) {
            mClickListener = (AddEmailFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClickListener = null;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btNext1:
            case R.id.btNext2:
                // Any exception from validation or dialog creation is logged rather than thrown
                // out of the click.
                try{onEmailEntered();}catch (Exception error){MobileApplication.errorToLog(error);}
                break;
        }
    }

    /**
     * Implemented by the hosting activity; receives the confirmed address and the public and
     * notify checkbox states.
     */
    public interface OnListFragmentInteractionListener {
        void onEmailEntered(String email,boolean ispublic, boolean isnotify);
    }
}
