/*
 * Shows a field for a received SMS code and forwards it to the host activity, which must implement
 * OnSMSFragmentInteractionListener. Two buttons pass the field's text to the listener's
 * onSMSReceivePressed, and a third calls onSMSReceiveRepead to request the code again. The
 * keyboard action calls RegistrationActivity.onSMSReceivePressed directly. setCode lets the host
 * fill the field. The fragment's own onSMSReceivePressed checks that the code is numeric, sends it
 * to the client connector's signUp on a background thread, and posts its alerts back through a
 * Handler.
 */
package smile.m1project.activities.registration.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.RegistrationActivity;

public class EnterReceiveCodeFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Created when the fragment object is built, so it is bound to the looper of the constructing
     * thread; the worker thread in onSMSReceivePressed posts its UI work here.
     */
    private Handler handler = new Handler();
    private EditText etSMSCode;

    private OnSMSFragmentInteractionListener mListener;

    public EnterReceiveCodeFragment() {
        // Required empty public constructor
    }

    public static EnterReceiveCodeFragment newInstance(String param1, String param2) {
        EnterReceiveCodeFragment fragment = new EnterReceiveCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built through the empty constructor, both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.registration_receive_sms_activity, container, false);

        etSMSCode = (EditText) fragment.findViewById(R.id.etSMSCode);

        // Both next buttons send the current field text unchanged, including an empty string.
        fragment.findViewById(R.id.btNext2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSMSReceivePressed(etSMSCode.getText().toString());
                }
            }
        });
        fragment.findViewById(R.id.btNext1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSMSReceivePressed(etSMSCode.getText().toString());
                }
            }
        });
        // This button sends no text; it only asks the host to request the code again.
        fragment.findViewById(R.id.bLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSMSReceiveRepead();
                }
            }
        });

        // The host is cast to RegistrationActivity here, so this fragment can only be shown by
        // that activity.
        etSMSCode.requestFocus();
        ((RegistrationActivity) getActivity()).showKeyboard(etSMSCode,true);
        etSMSCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Inside the anonymous listener, toString() is the listener object's own,
                    // which serves as the log tag.
                    MobileApplication.toLog(toString(),"mListener="+mListener);
                    if(mListener!=null) {
                        MobileApplication.toLog(toString(), "etSMSCode.getText().toString()=" + etSMSCode.getText().toString() + " getActivity().hashCode():" + getActivity().hashCode());
                        // mListener only gates this path; the code goes to the activity through a
                        // direct cast rather than through the listener.
                        String sms = etSMSCode.getText().toString();
                        ((RegistrationActivity)getActivity()).onSMSReceivePressed(sms);
                    }
                    // Both branches return false, so the default keyboard action still runs after
                    // a send.
                    return false;
                }
                return false;
            }
        });

        return fragment;
    }

    /**
     * Ignored until onCreateView has created the field.
     */
    public void setCode(String code){
        if(etSMSCode!=null)
            etSMSCode.setText(code);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnSMSFragmentInteractionListener; otherwise attaching
        // throws.
        if (context instanceof OnSMSFragmentInteractionListener) {
            mListener = (OnSMSFragmentInteractionListener) context;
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
 * Integer.parseInt is used only as a test and the original string is what gets sent, so "0042" is
 * sent with its zeros. Empty text, "12a4" and values beyond int range such as "99999999999" all
 * fail, and each failure shows the reg4_label0 alert without contacting the server.
 */
public void onSMSReceivePressed(String code) {
    MobileApplication.toLog("SMS","onSMSReceivePressed code="+code);
    try {
        Integer.parseInt(code);
    }catch (Exception e){
        MobileApplication.errorToLog(e);
        MobileApplication.showAlert(getActivity(),getActivity().getString(R.string.reg4_label0),getString(R.string.alert_dialog_title2));
        return;
    }
    // The signUp call runs off the UI thread; every alert is posted back through the handler.
    new Thread(new Runnable() {
        @Override
        public void run() {
            // The request carries a single entry, the code under the key "code".
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", code);
            try {
                MobileApplication.toLog("SMS","onSMSReceivePressed send map="+map);
                Map<String, String> ret = ClientSingleton.getClientConnector().signUp(map);
                // the reply carries the account password, so only its keys are logged
                MobileApplication.toLog("SMS","onSMSReceivePressed map keys="+(ret != null ? ret.keySet() : null));
                // A reply with both errcode and message is a failure, and its message is shown.
                // Any other reply is read for login and pass. A null reply throws here, is logged
                // and an alert is shown.
                if (ret.get("errcode") != null && ret.get("message") != null) {
                    final String message = ret.get("message");
                    // The alert runs 40 ms later on the handler's thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getString throws once the fragment is detached, so the alert call is
                            // wrapped and a failure is only logged.
                            try {
                                MobileApplication.showAlert(getActivity(), message, getString(R.string.alert_dialog_title2));
                            }catch (Exception e){
                                MobileApplication.errorToLog(e);
                            }
                            handler.removeCallbacks(this);
                        }
                    }, 40);
                } else {
                    // Read only from a reply without both errcode and message; either value may be
                    // null.
                    final String login = ret.get("login");
                    final String password = ret.get("pass");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (login != null && password != null) {
                                Intent data = new Intent();
                                data.putExtra("login",login);
                                data.putExtra("password",password);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
                // Shown to the user as the exception's toString, i.e. its class name followed by
                // its message.
                final String error = e.toString();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MobileApplication.showAlert(getActivity(), error, getString(R.string.alert_dialog_title2));
                        } catch (Exception ex) {
                            MobileApplication.errorToLog(ex);
                        }
                    }
                });
            }
        }
    }).start();
}

    /**
     * onSMSReceivePressed receives the field text as typed, and onSMSReceiveRepead asks the host
     * to request a new code.
     */
    public interface OnSMSFragmentInteractionListener {
        void onSMSReceivePressed(String code);

        void onSMSReceiveRepead();
    }

}
