/*
 * Shows the screen for an outgoing call on one LineInfo. create() inflates the layout, remembers
 * the line, and sets the hang-up icon and a speaker icon that matches the current speakerphone
 * state. Taps go to onClick: speaker reports a speaker state change through the call notification
 * helper, and reject asks the client connector to drop the line. setSpeakerphoneOn redraws the
 * speaker icon later on the main thread, and onDisconnect detaches both buttons. Each of these
 * uses mView, so create() must have run first.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.LineInfo;

public class OutgoingCallFragment extends LinearLayout implements View.OnClickListener {

    private View mView;
    private LineInfo currentLineInfo;

    public OutgoingCallFragment(Context context) {
        super(context);
    }

    public OutgoingCallFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutgoingCallFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OutgoingCallFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any earlier line and view with new ones. The layout is inflated detached from a
     * parent, and the view is returned for the caller to attach.
     */
    public View create(LineInfo line) {

        currentLineInfo = line;
        mView = null;

        LayoutInflater mInflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = mInflater.inflate(R.layout.call_big_outgoing_layout, null, false);

        ImageCache ic = ClientSingleton.getClassSingleton().getImageCache();

        ImageButton btReject = (ImageButton) mView.findViewById(R.id.btOutReject);
        Bitmap bReject = ic.getSvgBitmap(R.raw.call_pbx_hang_up, false);
        btReject.setImageBitmap(bReject);

        btReject.setOnClickListener(this);

        ImageButton btSpeaker = (ImageButton) mView.findViewById(R.id.btOutSpeaker);
        // The starting icon reflects the speakerphone state at the moment create runs; later
        // changes arrive through setSpeakerphoneOn.
        Bitmap bSpeaker = ic.getSvgBitmap(ClientSingleton.isSpeackerphoneOn() ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker, false);
        btSpeaker.setImageBitmap(bSpeaker);

        btSpeaker.setOnClickListener(this);

        ClientSingleton.toLog("BigActiveLine", "onCall mView=" + mView);

        return mView;
    }

    public void setSpeakerphoneOn(boolean isOn) {
        // The update is posted to the main looper, so this method may be called from any thread.
        // The lambda reads mView only when it runs, so it redraws whatever view is current at that
        // moment.
        Handler mainHandler = new Handler(getContext().getMainLooper());

        mainHandler.post(() -> {
            ImageCache ic = ClientSingleton.getClassSingleton().getImageCache();
            ImageButton btSpeaker = (ImageButton) mView.findViewById(R.id.btOutSpeaker);
            Bitmap bSpeaker = ic.getSvgBitmap(isOn ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker, false);
            btSpeaker.setImageBitmap(bSpeaker);
        });


    }

    @Override
    public void onClick(View view) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick LineInfo()=" + currentLineInfo);

        String clicked = "";

        if (view.getId() == R.id.btOutSpeaker) {

            // The speaker tap does not switch the icon here. It passes GOT_SPEAKER_CALL with the
            // line's hash code as the key to the notification helper.
            CallNotificationHelper.setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
            clicked = "btSpeaker";

        } else if (view.getId() == R.id.btOutReject) {

            // A failed drop is printed and swallowed, so the click still completes and logs
            // "btReject".
            try {
                ClientSingleton.getClientConnector().dropCall(currentLineInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clicked = "btReject";
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick clicked=" + clicked);

    }

    /**
     * Clearing both listeners makes later taps on a disconnected call do nothing.
     */
    public void onDisconnect() {
        mView.findViewById(R.id.btOutSpeaker).setOnClickListener(null);
        mView.findViewById(R.id.btOutReject).setOnClickListener(null);
    }

}
