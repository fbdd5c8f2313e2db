/*
 * Builds the incoming-call pop-up and handles its buttons. create inflates
 * call_big_incoming_layout and, depending on whether the line has video enabled, wires either the
 * reject, video-accept and audio-accept buttons or the reject and accept buttons, hiding the other
 * group's container. onClick turns taps into answering as audio, requesting video, or dropping the
 * call through the client connector and ClientSingleton. onDisconnect removes the listeners from
 * all five buttons once the call is gone.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class IncomingCallFragment extends LinearLayout implements View.OnClickListener {

    /**
     * Root of the inflated pop-up; it is set only when create receives a non-null line.
     */
    private View mView;
    private LineInfo currentLineInfo;

    public IncomingCallFragment(Context context) {
        super(context);
    }

    public IncomingCallFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncomingCallFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IncomingCallFragment(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The field is assigned before the null check, so a null line also clears currentLineInfo,
     * returns null and leaves mView unchanged.
     */
    public View create(LineInfo li) {
        this.currentLineInfo = li;

        if (currentLineInfo == null) return null;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutResID = R.layout.call_big_incoming_layout;

        mView = inflater.inflate(layoutResID, null, false);


        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        ImageButton ib;
        Bitmap b;

        // Only the visible group gets listeners; the hidden group's buttons keep no listener.
        if (currentLineInfo.isVideoEnabled() ) {
            // video call pop-up
            mView.findViewById(R.id.llButtons).setVisibility(View.GONE);
            b = imageCache.getSvgBitmap(R.raw.call_pbx_hang_up, false);
            ib = (ImageButton) mView.findViewById(R.id.btVideoReject);
            ib.setImageBitmap(b);
            ib.setOnClickListener(this);

            ib = (ImageButton) mView.findViewById(R.id.btVideoAccept);
            b = imageCache.getSvgBitmap(R.raw.call_pbx_video_up, false);
            ib.setImageBitmap(b);
            ib.setOnClickListener(this);

            ib = (ImageButton) mView.findViewById(R.id.btAudioAccept);
            b = imageCache.getSvgBitmap(R.raw.call_pbx_pick_up, false);
            ib.setImageBitmap(b);
            ib.setOnClickListener(this);

        }
        else {
            // audio call pop-up
            mView.findViewById(R.id.llVideoButtons).setVisibility(View.GONE);
            b = imageCache.getSvgBitmap(R.raw.call_pbx_hang_up, false);
            ib = (ImageButton) mView.findViewById(R.id.btReject);
            ib.setImageBitmap(b);
            ib.setOnClickListener(this);

            ib = (ImageButton) mView.findViewById(R.id.btAccept);
            b = imageCache.getSvgBitmap(R.raw.call_pbx_pick_up, false);
            ib.setImageBitmap(b);
            ib.setOnClickListener(this);

        }
        return mView;
    }


    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick LineInfo()=" + currentLineInfo);
        String clicked = "";
            ContactInfo contactInfo = null;
            try {
                // Exceptions are swallowed, so contactInfo is null for a line without contacts;
                // only the video-accept branch uses it.
                contactInfo = currentLineInfo.getContacts().iterator().next();
            } catch (Exception e) {
            }

            if (v.getId() == R.id.btVideoAccept) {
                // Video accept does not call answerCall here: after the permission check it
                // reports GOT_VIDEO_CALL and turns the speaker on. If no activity is available,
                // nothing happens and clicked stays "".
                PermissionRequestActivity c = ClientSingleton.getClassSingleton().getContext();
                if (c != null) {
                    if (c.checkVideoPermission(contactInfo)){
                        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                        ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
                    }
                    clicked = "btVideoAccept";
                }

            }
            else if (v.getId() == R.id.btAudioAccept || v.getId() == R.id.btAccept) {
                // Both accept buttons take this path, so a video-enabled call answered with the
                // audio button is marked as not video.
                ClientSingleton.getClientConnector().answerCall(currentLineInfo, false);
                currentLineInfo.setVideo(false);
                clicked = "btAccept";
            }
            else if (v.getId() == R.id.btReject || v.getId() == R.id.btVideoReject) {
                // Drop failures are printed, not rethrown, so the log line still runs.
                try {
                    ClientSingleton.getClientConnector().dropCall(currentLineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clicked = "btReject";
            }

        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=" + clicked);
    }


    /**
     * Clears all five buttons, including those create left without a listener; requires mView to
     * have been inflated.
     */
    public void onDisconnect() {
        mView.findViewById(R.id.btVideoAccept).setOnClickListener(null);
        mView.findViewById(R.id.btAudioAccept).setOnClickListener(null);
        mView.findViewById(R.id.btAccept).setOnClickListener(null);
        mView.findViewById(R.id.btReject).setOnClickListener(null);
        mView.findViewById(R.id.btVideoReject).setOnClickListener(null);
    }

}
