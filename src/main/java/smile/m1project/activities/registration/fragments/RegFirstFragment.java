/*
 * First registration screen: a phone number field, a line of terms and policy links, and a button
 * that switches to email registration. Both next buttons and the keyboard action call
 * sendCodeRequest, which strips spaces, rejects numbers shorter than four characters and passes
 * accepted ones to the host's onSendCodeRequest. bSendEmail calls onSendEmailPressed instead. The
 * host must implement OnFragmentInteractionListener and is also cast to RegistrationActivity for
 * the error snackbar and the shared enteredNumber field.
 */
package smile.m1project.activities.registration.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.RegistrationActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegFirstFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegFirstFragment extends Fragment implements View.OnClickListener {


    /**
     * Set in onAttach and cleared in onDetach; sendCodeRequest and the email button do nothing
     * while it is null.
     */
    private OnFragmentInteractionListener mListener;

    private EditText etPhoneNumber;

    public RegFirstFragment() {
        // Required empty public constructor
    }

    public static RegFirstFragment newInstance(String param1, String param2) {
        RegFirstFragment fragment = new RegFirstFragment();
        Bundle args = new Bundle();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_screen1_activity, container, false);
        TypedValue typedValue = new TypedValue();

        etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);

        // Sets the links text and a LinkMovementMethod; the text is replaced further down, but the
        // movement method stays on the view.
        setTextViewHTML(((TextView) view.findViewById(R.id.tvReg1Bottom1)));
        view.findViewById(R.id.btNext1).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btNext1)).setText(getActivity().getString(R.string.start_title3));
        view.findViewById(R.id.btNext2).setOnClickListener(this);

        view.findViewById(R.id.bSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSendEmailPressed();
                }
            }
        });
        etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Done and Next all send the number; returning false leaves the default
                // keyboard action in place.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    sendCodeRequest();
                    return false;
                }
                return false;
            }
        });

        // The trailing space belongs to the prefix, so the link span starts exactly where linkText
        // begins.
        String prefix =getActivity().getString(R.string.reg1_label3)+" ";
        String linkText =getActivity().getString(R.string.reg1_label4)+" "+getActivity().getString(R.string.reg1_label5)+ " "+getActivity().getString(R.string.reg1_label6);
        SpannableString spanTextS = new SpannableString(prefix+linkText);
        Log.e(toString(),"spannableString="+spanTextS);
        // The span runs from the prefix length to the end: with a 9-character prefix, characters 9
        // onward form the link and the prefix stays plain.
        spanTextS.setSpan(new URLSpan("https://www.company.example/terms"), prefix.length(), spanTextS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = (TextView) view.findViewById(R.id.tvReg1Bottom1);
        // This replaces the text from setTextViewHTML; the LinkMovementMethod set there is what
        // makes this URLSpan respond to taps.
        tv.setText( spanTextS, TextView.BufferType.SPANNABLE);


        return view;
    }

    /**
     * Does nothing while detached. Spaces are removed before the length is checked, so "1 2 3"
     * and "123" are both rejected with a snackbar. The
     * cleaned number is stored in the static RegistrationActivity.enteredNumber, which is set to
     * null on rejection.
     */
    private void sendCodeRequest() {
        if (mListener != null) {
            // Spaces are stripped before the length test, so "+12" is rejected and "+123" is
            // accepted, since the plus sign counts.
            String s = etPhoneNumber.getText().toString().replace(" ", "");
            if (s.length() < 4) {
                ((RegistrationActivity) getActivity()).errorSnackbar(R.string.reg1_warning1);
                RegistrationActivity.enteredNumber = null;
            } else {
                // s has no spaces left, so the stored value equals s.
                RegistrationActivity.enteredNumber = s.replace(" ", "");
                mListener.onSendCodeRequest(RegistrationActivity.enteredNumber);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise attaching
        // throws a RuntimeException.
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
     * Adds a ClickableSpan with the same range and flags as the given URLSpan, leaving the URLSpan
     * in place. Its click handler only writes a log line.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                MobileApplication.toLog(toString(),"cklick");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }
    protected void setTextViewHTML(TextView text)
    {
        CharSequence termsLink = Html.fromHtml("<a href='http://www.developer.example'><u>"+getString(R.string.reg1_label4)+"</u></a>");
        CharSequence policyLink = Html.fromHtml("<a href='http://www.developer.example'><u>"+getString(R.string.reg1_label6)+"</u></a>");
        String label = getString(R.string.reg1_label3)+" "+termsLink+" "+getString(R.string.reg1_label5)+" "+policyLink;
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(label);
        URLSpan[] urls = strBuilder.getSpans(getString(R.string.reg1_label3).length(), termsLink.length(), URLSpan.class);
        for(final URLSpan span: urls)
        {
            MobileApplication.toLog(toString(),"span="+span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, the text view would not send taps on its spans to their
        // click handlers.
        text.setMovementMethod(LinkMovementMethod.getInstance());

    }
    @Override
    public void onClick(View v) {
        // Both next buttons route here, so they behave like the keyboard action.
        sendCodeRequest();
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the number with spaces removed and at least four characters long; the same
         * value is stored in RegistrationActivity.enteredNumber.
         */
        void onSendCodeRequest(String phone);
        void onSendEmailPressed();
    }
}
