/*
 * Wires the privacy settings rows in the inflated layout. Each TableRow's tag is a numeric index.
 * Rows 0–2 bind their icon to a stored property through SettingsActivity, both when the view is
 * built and when the row is clicked. Row 5 labels and forwards a change-password request to the
 * host listener. Because of the activity and listener casts, the host must be a SettingsActivity
 * and must implement OnFragmentInteractionListener.
 */
package smile.m1project.settings.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.SettingsActivity;

public class ConfidentialityFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    public ConfidentialityFragment() {
    }

    public static ConfidentialityFragment newInstance() {
        return new ConfidentialityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_confidentiality, container, false);
        try {
            // A bad row tag makes parseInt throw here; the error is logged and the view is still
            // returned, but rows after the bad one get no click listener.
            setOnClickListeners(view);

        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        return view;
    }

    private void setOnClickListeners(View view){
        // Walks every descendant view; only TableRows are treated as setting rows, and each one
        // must carry a numeric tag (null gives NullPointerException, text like "a" gives
        // NumberFormatException).
        ArrayList<View> allTR = MobileApplication.getInstance().getAllChildren(view);
        if(allTR != null){
            for(View tr : allTR) {
                if(tr instanceof TableRow) {
                    int index = Integer.parseInt(tr.getTag().toString());
                    tr.setOnClickListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        TypedValue outValue = new TypedValue();
                        // Resolves the theme's selectableItemBackground so each row shows touch
                        // feedback.
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        tr.setBackgroundResource(outValue.resourceId);
                    }

                    ArrayList<View> allComponents = MobileApplication.getInstance().getAllChildren(tr);
                    if (allComponents != null) {
                        for (View component : allComponents) {
                            if (component instanceof TextView) {
                                TextView tv = (TextView) component;
                                switch (index){
                                    case 5:
                                        int resId = R.string.settings_l1_l6;
                                        // Registration type 2 keeps the settings_l1_l6 label;
                                        // every other type shows settings_l1_l6_. Row 5 has no
                                        // icon binding.
                                        if(ClientSingleton.REGISTRATION_TYPE != 2){
                                            resId = R.string.settings_l1_l6_;
                                        }
                                        tv.setText(getString(resId));
                                        break;
                                }
                            } else if (component instanceof ImageView) {
                                // The cast requires every ImageView in a row to be an
                                // AppCompatImageView, else ClassCastException.
                                AppCompatImageView iv = (AppCompatImageView)component;
                                switch (index){
                                    case 0:
                                        ((SettingsActivity) getActivity()).setTag(iv, "showstatus");
                                        break;
                                    case 1:
                                        ((SettingsActivity) getActivity()).setTag(iv, "senddeliveryreport");
                                        break;
                                    case 2:
                                        ((SettingsActivity) getActivity()).setTag(iv, "showavatar");
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reruns the row's index switch on click: icons in rows 0–2 toggle their property, and a
     * TextView in row 5 asks the host to open the password change.
     */
    public void onClick(View v) {
        ArrayList<View> allViews = MobileApplication.getInstance().getAllChildren(v);
        int index = Integer.parseInt(v.getTag().toString());
        if(allViews != null){
            for(View view : allViews){
                if(view instanceof ImageView){
                    AppCompatImageView iv = (AppCompatImageView)view;
                    switch (index){
                        case 0:
                            ((SettingsActivity) getActivity()).setProperty(iv, "showstatus");
                            break;

                        case 1:
                            ((SettingsActivity) getActivity()).setProperty(iv, "senddeliveryreport");
                            break;
                        case 2:
                            ((SettingsActivity) getActivity()).setProperty(iv, "showavatar");
                            break;
                    }
                }else if(view instanceof TextView){
                    switch (index){
                        case 5:
                            if (mListener != null) {
                                MobileApplication.toLog(this.toString(), "MobileApplication.REGISTRATION_TYPE=" + ClientSingleton.REGISTRATION_TYPE);
                                // showOldPassword is the inverse of type 2; for example,
                                // REGISTRATION_TYPE 2 sends false and type 1 sends true.
                                mListener.onChangePasswordPressed(!(ClientSingleton.REGISTRATION_TYPE == 2));
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener interface fails at once with a
        // RuntimeException, not later on a click.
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
        // With the listener cleared, a row 5 click after detach is ignored.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        /**
         * Receives whether the old-password field should be asked for.
         */
        void onChangePasswordPressed(boolean showOldPassword);
    }
}
