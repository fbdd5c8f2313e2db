/*
 * Lets the user pick the live TV camera: 0 for front, anything else for back. The choice is stored
 * under "LiveTvCamera" in ClientSettings. onCreateView wires clicks on the two camera icons and on
 * tagged table rows, then draws the saved choice. When nothing is saved (-1), it picks a default
 * from the camera count and saves it. Any clickable view must carry a tag that parses as an
 * integer.
 */
package smile.m1project.livetv.fragments;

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

import smile.android.api.client.ClientSettings;
import smile.android.api.util.images.ImageCache;
import smile.android.api.video.AVCaptureStream;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * Use the {@link LiveTvSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveTvSettingsFragment extends Fragment implements  View.OnClickListener{
    private ImageView frontCamera;
    private ImageView backCamera;

    /**
     * The root view is kept so setOnClickListeners can walk its children.
     */
    private View mView;

    public static LiveTvSettingsFragment newInstance() {
        return new LiveTvSettingsFragment();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = mView = inflater.inflate(R.layout.live_tv_settings_fragment, container, false);
        frontCamera = ((ImageView) view.findViewById(R.id.ivFrontCamera));
        frontCamera.setOnClickListener(this);

        backCamera = ((ImageView) view.findViewById(R.id.ivBackCamera));
        backCamera.setOnClickListener(this);

        // Runs before the saved setting is applied, so any radio state drawn during the walk is
        // then replaced.
        setOnClickListeners();


        MobileApplication.toLog(toString(), "ClientSettings.getInteger(\"LiveTvCamera\")" + ClientSettings.getInteger("LiveTvCamera"));

        // -1 means no saved choice. Example: CAMERA_COUNT 2 selects 1 (back) and CAMERA_COUNT 1
        // selects 0 (front). The default is also saved.
        if(ClientSettings.getInteger("LiveTvCamera")==-1) {
            setRadiobuttonProperty(AVCaptureStream.CAMERA_COUNT != 1 ? 1 : 0);
        } else {
            setRadiobuttonProperty(ClientSettings.getInteger("LiveTvCamera"));
        }

        return view;
    }


    private void setOnClickListeners() {
        ArrayList<View> allViews = MobileApplication.getInstance().getAllChildren(mView);
        if(allViews!=null) {
            for (View view : allViews) {
                // Views without a tag are skipped. A tag that is not an integer string throws
                // NumberFormatException.
                if (view.getTag()==null) continue;
                int index_view = Integer.parseInt(view.getTag().toString());
                if (view instanceof TableRow) {
                    // With a single camera, the row tagged 1 gets no click listener, so back
                    // cannot be chosen from that row.
                    if(AVCaptureStream.CAMERA_COUNT == 1 && index_view==1) {
                        continue;
                    }
                    view.setOnClickListener(this);


                    // Applies the theme's selectable-item background so rows show touch feedback.
                    if (Build.VERSION.SDK_INT >= 11) {
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        view.setBackgroundResource(outValue.resourceId);
                    }
                } else if(view instanceof ImageView) {
                    ImageView image = (ImageView) view;
                    // An image tagged 0 causes the front option to be drawn as selected.
                    if(index_view==0) {
                        checkingRadiobutton(index_view);
                    }
                }
            }
        }

    }

    /**
     * 0 marks front as on and back as off. Any other value does the reverse.
     */
    private void checkingRadiobutton(int value) {
        ImageCache imb = MobileApplication.getInstance().getImageCache();
        if(value == 0) {
            frontCamera.setImageBitmap(imb.getSvgBitmap(R.raw.ic_radio_on_orange));
            backCamera.setImageBitmap(imb.getSvgBitmap(R.raw.ic_radio_off_orange));
        }  else {
            backCamera.setImageBitmap(imb.getSvgBitmap(R.raw.ic_radio_on_orange));
            frontCamera.setImageBitmap(imb.getSvgBitmap(R.raw.ic_radio_off_orange));
        }
    }


    private void setRadiobuttonProperty(int value) {
        // Redraws the icons and saves the value, so what is displayed and what is stored stay in
        // step.
        checkingRadiobutton(value);
        ClientSettings.setParameter("LiveTvCamera", value);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        // The clicked view must have an integer tag. Values other than 0 and 1 are ignored.
        int index_view = Integer.parseInt(v.getTag().toString());
        if(index_view==0) setRadiobuttonProperty(index_view);
        else if(index_view==1) setRadiobuttonProperty(index_view);

    }
}
