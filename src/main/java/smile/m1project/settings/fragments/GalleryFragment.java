/*
 * Wires the media settings rows. Tagged TableRows get click feedback. Icons in rows 0 and 1 are
 * bound through SettingsActivity to the autoloadmedia and savemadiaincloud properties, and
 * clicking those rows toggles them. Row 2 is an action row that asks the server to delete files,
 * not a toggle. The host must be a SettingsActivity.
 */
package smile.m1project.settings.fragments;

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

import smile.android.api.client.SendRequest;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.SettingsActivity;

public class GalleryFragment extends Fragment  implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_gallery, container, false);
        // Unlike the privacy page, errors here are not caught, so a row with a missing or
        // non-numeric tag makes view creation throw.
        setOnClickListeners(view);
        return view;
    }
    private void setOnClickListeners(View view){
        ArrayList<View> allTR = MobileApplication.getInstance().getAllChildren(view);
        if(allTR != null){
            for(View tr : allTR) {
                if(tr instanceof TableRow) {
                    tr.setOnClickListener(this);
                    // The row's tag must parse as an integer; it selects the property for the
                    // row's icon.
                    int index = Integer.parseInt(tr.getTag().toString());
                    //Set selectable background for Android 3.0 +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        tr.setBackgroundResource(outValue.resourceId);
                    }

                    ArrayList<View> allComponents = MobileApplication.getInstance().getAllChildren(tr);
                    if (allComponents != null) {
                        for (View component : allComponents) {
                            if (component instanceof TextView) {

                            } else if (component instanceof ImageView) {
                                // Each ImageView in rows 0 and 1 must be an AppCompatImageView for
                                // this cast to succeed.
                                AppCompatImageView iv = (AppCompatImageView)component;
                                switch (index){

                                    case 0:
                                        ((SettingsActivity) getActivity()).setTag(iv, "autoloadmedia");
                                        break;
                                    case 1:
                                        ((SettingsActivity) getActivity()).setTag(iv, "savemadiaincloud");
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
     * Clicks are sorted by the row's integer tag.
     */
    public void onClick(View v) {
        int index = Integer.parseInt(v.getTag().toString());
        // Row 2 sends the delete-files request with the host activity and returns before any icon
        // handling, since it has no toggle.
        if(index == 2){
            SendRequest.deleteFiles(getActivity());
            return;
        }
        ArrayList<View> allViews = MobileApplication.getInstance().getAllChildren(v);

        if(allViews != null){
            for(View view : allViews){
                if(view instanceof ImageView){
                    // Only ImageViews are handled here, and a plain ImageView cast is enough;
                    // setProperty gets the same key that was bound in setOnClickListeners.
                    ImageView iv = (ImageView)view;
                    switch (index){
                        case 0:
                            ((SettingsActivity) getActivity()).setProperty(iv, "autoloadmedia");
                            break;

                        case 1:
                            ((SettingsActivity) getActivity()).setProperty(iv, "savemadiaincloud");
                            break;
                    }

                }
            }
        }
    }
}
