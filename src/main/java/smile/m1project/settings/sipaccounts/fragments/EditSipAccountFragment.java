/*
 * Presents an edit form for one SIP trunk, held as a raw map keyed by short strings, and copies
 * values between that map and eight text fields. The caller hands in the map with setTrunk before
 * the view is built. onCreateView then fills the fields from the map, or blanks them when the map
 * is empty. getTrunk writes the current field text back under the same keys and returns that same
 * map. Because getTrunk reads the inflated view, it only works after onCreateView has run.
 */
package smile.m1project.settings.sipaccounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import smile.m1project.R;

/**
 * A fragment containing a simple view.
 */
public class EditSipAccountFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * The inflated form, kept so that getTrunk can read the fields after onCreateView has
     * returned.
     */
    private View mView;
    /**
     * Starts as an empty map, so a fragment shown without setTrunk opens as a new account.
     */
    private Map trunk = new HashMap();

    public EditSipAccountFragment() {
    }

    public final static EditSipAccountFragment newInstance() {
        return new EditSipAccountFragment();
    }

    /**
     * Keeps the caller's map object itself, so getTrunk later writes into that same instance. A
     * null argument becomes an empty map, which onCreateView treats as a new account. It must be
     * called before the view is created for the fields to show these values.
     */
    public void setTrunk(Map tr){
        trunk = tr;
        if(trunk == null)
            trunk = new HashMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_edit_sip_account, container, false);
        // A null or empty map takes the blank-form branch. A map with any entry at all takes the
        // edit branch, where each missing key passes null to setText. In that branch a value that
        // is not a String throws ClassCastException at its cast. The keys read here must match the
        // keys written in getTrunk.
        if( trunk == null || trunk.isEmpty() ){

            //new account
            trunk = new HashMap();
            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etProxyAddress)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etProxyLogin)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etProxyPassword)).setText("");
        }else{
            //edit account
            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText((String)trunk.get("name"));
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText((String)trunk.get("user"));
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText((String)trunk.get("domain"));
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText((String)trunk.get("auth"));
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText((String)trunk.get("pass"));
            ((AppCompatEditText) mView.findViewById(R.id.etProxyAddress)).setText((String)trunk.get("paddr"));
            ((AppCompatEditText) mView.findViewById(R.id.etProxyLogin)).setText((String)trunk.get("pauth"));
            ((AppCompatEditText) mView.findViewById(R.id.etProxyPassword)).setText((String)trunk.get("ppass"));
        }

        return mView;
    }

    public Map getTrunk(){
        trunk.isEmpty();

        // Overwrites all eight keys with the current text, which is an empty string for a blank
        // field and never null. Other entries, such as oid or state, are left as they were. If
        // onCreateView has not run yet, mView is null and this throws NullPointerException.
        trunk.put("name", ((AppCompatEditText) mView.findViewById(R.id.etName)).getText().toString());
        trunk.put("user",((AppCompatEditText) mView.findViewById(R.id.etUser)).getText().toString());
        trunk.put("domain", ((AppCompatEditText) mView.findViewById(R.id.etDomain)).getText().toString());
        trunk.put("auth", ((AppCompatEditText) mView.findViewById(R.id.etAuth)).getText().toString());
        trunk.put("pass", ((AppCompatEditText) mView.findViewById(R.id.etPassword)).getText().toString());
        trunk.put("paddr", ((AppCompatEditText) mView.findViewById(R.id.etProxyAddress)).getText().toString());
        trunk.put("pauth", ((AppCompatEditText) mView.findViewById(R.id.etProxyLogin)).getText().toString());
        trunk.put("ppass", ((AppCompatEditText) mView.findViewById(R.id.etProxyPassword)).getText().toString());

        return trunk;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
