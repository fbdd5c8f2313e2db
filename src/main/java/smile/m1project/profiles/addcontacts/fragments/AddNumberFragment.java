/*
 * Collects a phone number plus "public" and "notify" flags. On either next button it shows its
 * wait overlay and passes the normalized number to the host's requestCode. The host's broadcast
 * receiver later reads getPhoneNumber, isPublic, isNotify and getWaitLayout, so these need the
 * view to have been created.
 */
package smile.m1project.profiles.addcontacts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

public class AddNumberFragment extends Fragment implements View.OnClickListener {


    private OnListFragmentInteractionListener mClickListener;
    private EditText phoneNumber;
    private AppCompatCheckBox check;
    private AppCompatCheckBox ncheck;
    private View mView;
    private RelativeLayout waitLayout;
    private String TAG="AddNumberFragment";


    public AddNumberFragment() {
    }


    public static AddNumberFragment newInstance(String param1, String param2) {
        AddNumberFragment fragment = new AddNumberFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView= inflater.inflate(R.layout.profile_fragment_add_number, container, false);
        check=(AppCompatCheckBox)mView.findViewById(R.id.checkpublic);
        ncheck=(AppCompatCheckBox)mView.findViewById(R.id.checknotify);
        waitLayout =(RelativeLayout)mView.findViewById(R.id.pbcontainer);
        phoneNumber=(EditText) mView.findViewById(R.id.etPhoneNumber);
        // Focus goes to the number field as soon as the view is built.
        phoneNumber.requestFocus();
        mView.findViewById(R.id.btNext1).setOnClickListener(this);
        mView.findViewById(R.id.btNext2).setOnClickListener(this);

        // The cast needs ProfileAddContactsActivity as host. An old value fills the field and
        // disables it, so getPhoneNumber returns that number.
        ProfileAddContactsActivity activity=(ProfileAddContactsActivity)getActivity();
        String value=activity.getOldValue();
        if (value!=null)
        {
            phoneNumber.setText(value);
            phoneNumber.setEnabled(false);
        }

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host does not implement
        // OnListFragmentInteractionListener, so mClickListener is non-null while attached.
        if (context instanceof AddNumberFragment.OnListFragmentInteractionListener) {
            mClickListener = (AddNumberFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClickListener = null;
    }

    public String getPhoneNumber()
    {
        // Only spaces are removed, and a "+" is added when missing: "7 912 345" becomes
        // "+7912345", "+44 20" becomes "+4420". Other characters such as dashes are kept.
        String num=phoneNumber.getText().toString().replace(" ","");
        if (!num.startsWith("+"))
        {
            num="+"+num;
        }
        return num;
    }

    public boolean isPublic()
    {
        return check.isChecked();
    }

    public boolean isNotify()
    {
        return ncheck.isChecked();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btNext1:
            case R.id.btNext2:
            {
                // The overlay is shown before the host is called; the host's receiver hides it on
                // HIDE_WAIT_LAYOUT, SEND_REGISTRATION_CODE or PHONE_CONTACT_ACCEPTED.
                waitLayout.setVisibility(View.VISIBLE);
                mClickListener.requestCode(getPhoneNumber());
            }
            break;
        }
    }

    /**
     * The host's broadcast receiver uses this to show and hide the overlay.
     */
    public View getWaitLayout()
    {
        return waitLayout;
    }

    public interface OnListFragmentInteractionListener {
       void requestCode(String number);
    }
}
