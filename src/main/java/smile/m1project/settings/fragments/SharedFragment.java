/*
 * Builds the shared settings screen and turns each tagged view's integer tag into an action. Tag 0
 * is a toolbar switch handled through SettingsActivity, tags 1 and 2 are the Wi-Fi policy radio
 * pair, and tag 3 asks the host to reset to defaults. onCreateView finds both radio images before
 * setOnClickListeners scans the tree, because that scan may redraw them from the stored
 * "wifipolicy" flag. The host must implement OnFragmentInteractionListener, or onAttach throws.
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.SettingsActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SharedFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; its only use is forwarding the reset-to-defaults
     * click.
     */
    private OnFragmentInteractionListener mListener;
    private ImageView wifiOff;
    private ImageView wifiOn;
    private View view;

    public SharedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setOnClickListeners walks this tree after inflation.
        view = inflater.inflate(R.layout.settings_fragment_shared, container, false);
        wifiOff = view.findViewById(R.id.wifiOff);
        wifiOff.setOnClickListener(this);
        wifiOn = view.findViewById(R.id.wifiOn);
        wifiOn.setOnClickListener(this);
        // Must run after both radio images are found, since a tag-2 image makes
        // checkingRadiobutton draw into wifiOff and wifiOn.
        setOnClickListeners();
        return view;
    }

    private void setOnClickListeners() {
        ClientSingleton mobileApplication = MobileApplication.getInstance();
        ArrayList<View> allViews = mobileApplication.getAllChildren(view);
        if(allViews == null) {
            return;
        }
        for(View v : allViews) {
            if(v.getTag() == null) {
                continue;
            }
            // Any tag here must be an integer string, otherwise parseInt throws
            // NumberFormatException and view creation fails.
            int id = Integer.parseInt(v.getTag().toString());
            if(v instanceof TableRow) {
                v.setOnClickListener(this);
                // Rows get the theme's selectableItemBackground so a tap shows pressed-state
                // feedback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    v.setBackgroundResource(outValue.resourceId);
                }
                continue;
            }
            if(!(v instanceof ImageView)) {
                continue;
            }
            ImageView imageView = (ImageView) v;
            // Images tagged 1 or 3 fall through with no setup; only tag 0 and tag 2 images are
            // prepared here.
            switch (id) {
                case 0:
                    ((SettingsActivity) getActivity()).setTag(imageView, "showm1toolbar");
                    break;
                case 2:
                    // The flag maps to a radio id: true gives 1 (wifiOn drawn selected), false
                    // gives 2 (wifiOff drawn selected).
                    boolean b = ClientSingleton.getBooleanProperty("wifipolicy");
                    checkingRadiobutton(b ? 1 : 2);
                    break;
            }
        }
    }

    private void checkingRadiobutton(int id) {
        ClientSingleton m = MobileApplication.getInstance();
        ImageCache imageCache = m.getImageCache();
        // Only 2 means off; any other id, including 1, draws wifiOn as the selected image.
        if (id == 2) {
            wifiOff.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_radio_on_orange));
            wifiOn.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_radio_off_orange));
        } else {
            wifiOn.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_radio_on_orange));
            wifiOff.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_radio_off_orange));
        }
    }

    /**
     * @param id, 1=ON
     */
    private void setRadiobuttonProperty(int id) {
        // Images change before the save, and a failed save is swallowed, so the display can
        // disagree with the stored flag.
        checkingRadiobutton(id);
        try {
            // id 1 stores true and id 2 stores false.
            ClientSingleton.setProperty("wifipolicy", id==1);
        }catch(Exception e){
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view needs an integer tag; tags 1 and 2 return early without looking at
        // child views.
        int id = Integer.parseInt(v.getTag().toString());
        if(id == 1) {
            setRadiobuttonProperty(id);
            return;
        }
        if(id == 2) {
            setRadiobuttonProperty(id);
            return;
        }
        ClientSingleton mobileApplication = MobileApplication.getInstance();
        // For a tapped row, this collects its child views so the action can find the row's
        // ImageView.
        ArrayList<View> allViews = mobileApplication.getAllChildren(v);
        if(allViews == null) {
            return;
        }
        for(View tmpV : allViews) {
            if (!(tmpV instanceof ImageView)) {
                continue;
            }
            ImageView imageView = (ImageView) tmpV;
            switch (id) {
                case 0:
                    ((SettingsActivity) getActivity()).setProperty(imageView, "showm1toolbar");
                    break;
                // ids 1 and 2 are the radio buttons (wifiOn, wifiOff), handled above
                case 3:
                    // Null after onDetach, so a click arriving then skips the callback.
                    if (mListener != null) {
                        mListener.onRefreshToDefaultsPressed();
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Dropped so the detached fragment holds no reference to its activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onRefreshToDefaultsPressed();
    }

}
