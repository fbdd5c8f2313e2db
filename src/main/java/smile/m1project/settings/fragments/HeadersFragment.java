/*
 * Builds the top-level settings menu. Every TableRow gets a click listener and touch feedback.
 * Each ImageView has a numeric tag from 0 to 7 and gets the matching SVG icon from the app's image
 * cache. Clicking a row forwards that row's own integer tag to the host through onHeaderPressed,
 * so the host decides which settings page opens.
 */
package smile.m1project.settings.fragments;

import android.content.Context;
import android.graphics.Bitmap;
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

import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class HeadersFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    public HeadersFragment() {
    }

    public static HeadersFragment newInstance() {
        HeadersFragment fragment = new HeadersFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_headers, container, false);
        setOnClickListeners(view);
        return view;
    }

    private void setOnClickListeners(View view){
        // Walks every descendant; rows and icons are handled in separate branches, so the row tag
        // is parsed only on click and the icon tag only here.
        ArrayList<View> allViews = MobileApplication.getInstance().getAllChildren(view);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        if(allViews != null){
            for(View v : allViews) {
                if(v instanceof TableRow) {
                    v.setOnClickListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        TypedValue outValue = new TypedValue();
                        // Resolves the theme's selectableItemBackground so each header row shows
                        // touch feedback.
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        v.setBackgroundResource(outValue.resourceId);
                    }
                }else if(v instanceof ImageView) {
                    // An icon's tag picks its picture; a tag outside 0–7 leaves the layout's image
                    // unchanged, and a non-numeric tag throws.
                    int index = Integer.parseInt(v.getTag().toString());
                    ImageView iv = (ImageView)v;
                    switch (index){
                        case 0:
                            // Index 0 and index 7 both render ic_lock_open.
                            Bitmap bIcPerson = imageCache.getSvgBitmap(R.raw.ic_lock_open, false);
                            iv.setImageBitmap(bIcPerson);
                            break;
                        case 1:
                            Bitmap bIcNotification = imageCache.getSvgBitmap(R.raw.ic_bell, false);
                            iv.setImageBitmap(bIcNotification);
                            break;
                        case 2:
                            Bitmap bMessage = imageCache.getSvgBitmap(R.raw.ic_message_black, false);
                            iv.setImageBitmap(bMessage);
                            break;
                        case 3:
                            Bitmap bGallery = imageCache.getSvgBitmap(R.raw.ic_gallery, false);
                            iv.setImageBitmap(bGallery);
                            break;
                        case 4:
                            Bitmap bSessions = imageCache.getSvgBitmap(R.raw.ic_session, false);
                            iv.setImageBitmap(bSessions);
                            break;
                        case 5:
                            Bitmap bBackup = imageCache.getSvgBitmap(R.raw.ic_backup, false);
                            iv.setImageBitmap(bBackup);
                            break;
                        case 6:
                            Bitmap bAll = imageCache.getSvgBitmap(R.raw.ic_setting_all, false);
                            iv.setImageBitmap(bAll);
                            break;
                        case 7:
                            Bitmap bIcPrivacy = imageCache.getSvgBitmap(R.raw.ic_lock_open, false);
                            iv.setImageBitmap(bIcPrivacy);
                            break;

                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            // A host without the listener interface is rejected when attached, so onClick can rely
            // on the cast once attached.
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
     * After onDetach the listener is null and clicks are ignored; otherwise the row's tag must be
     * numeric, for example tag "3" calls onHeaderPressed(3).
     */
    public void onClick(View v) {
        if (mListener != null) {
            String index = v.getTag().toString();
            mListener.onHeaderPressed(Integer.parseInt(index));
        }
    }

    public interface OnFragmentInteractionListener {
        void onHeaderPressed(int index);
    }
}
