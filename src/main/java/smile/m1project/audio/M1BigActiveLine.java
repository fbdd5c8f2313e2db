/*
 * Drives a full-screen call view: create() inflates the layout, loads button icons, fills a
 * searchable contact list and registers this view as an audio listener, after which showActiveLine
 * or onCall switch the view between incoming, outgoing, connected and disconnected states by the
 * line's state number. UI changes are posted to mHandler or to a view so they run on the thread
 * that owns the views, while avatar loading runs on a worker thread and the video setup steps run
 * on Timer threads. Shared fields such as currentLineInfo, startConnect and videoCallScreen link
 * these paths. create() must run first, because every other method reads the views it assigns.
 */
package smile.m1project.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.audio.call.video.VideoCallScreen;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.MovieViewer;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.audio.getselected.GetSelectedContectsFragment;
import smile.m1project.audio.getselected.GetSelectedContectsRecyclerViewAdapter;
import smile.m1project.audio.numpad.Numpad;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.util.Utils;

/**
 * Linear layout for whole call screen for M1.
 *
 */

public class M1BigActiveLine extends LinearLayout implements View.OnClickListener, GetSelectedContectsFragment.OnAddToChatListFragmentInteractionListener,
        AudioLineListener {

    /**
     * Root of the inflated call layout, assigned in create(); the icon, speaker and mute helpers
     * read buttons from it and fail if it is still null.
     */
    private View mView;
    private TextView tvConnectedTime;
    private String minutesString;
    private String secondsString;
    /**
     * Elapsed-realtime instant when the call connected; 0 means no timer is running, and
     * timeHandler skips the text update while it stays 0.
     */
    private long startConnect = 0;
    /**
     * Message code timeHandler uses for its once-per-second tick, so removeMessages can cancel
     * just that tick.
     */
    private int UPDATE_RECORD_TIME = 2;
    private boolean hold = false;
    private RelativeLayout backgroundLayout;
    private RelativeLayout background2Layout;
    private ImageView ivBackground;
    private MovieViewer ivAvatar;
    private GetSelectedContectsRecyclerViewAdapter addToChatAdapter;
    /**
     * Toggled by loadAddContactFrame and reset when a contact is picked from the list.
     */
    private boolean isAddContactFragmentVisible = false;
    /**
     * Line the screen currently shows; clear() sets it to null, so code that runs later must cope
     * with null or catch the failure.
     */
    private LineInfo currentLineInfo;
    /**
     * Height of the background layout, refreshed on each global layout pass and handed to the
     * numpad so it can size itself.
     */
    private int layoutHeight;
    private int width = -1, height = -1;
    private String text;
    private boolean isConnected = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, normally
     * the main thread, so posted runnables may touch views.
     */
    private Handler mHandler = new Handler();
    private Handler disconnectHandler = new Handler();
    private boolean videoStarted = false;
    /**
     * Non-null while a video call pane is open; gotDisconnected closes it and sets it back to
     * null, and startCamera re-reads it for that reason.
     */
    private VideoCallScreen videoCallScreen;
    private Numpad numpad;
    private String TAG = getClass().getSimpleName();
    private IndexLayoutManager mIndexLayoutManager;
    private RelativeLayout content_body, videoCallPane;
    /**
     * Copy of the connector's contacts, sorted and shared with the add-to-call adapter; stays
     * empty if loading them throws.
     */
    private List<ContactInfo> contacts;

    public M1BigActiveLine(Context context) {
        super(context);
    }

    public M1BigActiveLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M1BigActiveLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public M1BigActiveLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    // Inflates the call screen and wires up its views
        public View create() {
        // Must be called once before any other method here, since it assigns mView, the timer
        // text, the backgrounds and the video panes. The contact list is built and sorted before
        // the adapter gets it, icons are loaded after inflation because loadSVG reads from mView,
        // and the audio listener is registered last so callbacks only arrive once every view is
        // wired.
        long start = System.currentTimeMillis();
        LayoutInflater inflater = (LayoutInflater) smile.android.api.client.ClientApplication.getClassSingleton().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.call_big_layout, this);

        ObservableRecyclerView recyclerView = (ObservableRecyclerView)mView.findViewById(R.id.recyclerview);
        LinearLayoutManager mLlm = new LinearLayoutManager(ClientApplication.getClassSingleton());
        recyclerView.setLayoutManager(mLlm);

        contacts = new ArrayList<>();
        try {
            contacts.addAll(ClientSingleton.getClientConnector().getContacts());
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        // set the fastscroller
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        mIndexLayoutManager = (IndexLayoutManager) findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        // RecyclerView.Adapter
        Collections.sort(contacts);
        addToChatAdapter = new GetSelectedContectsRecyclerViewAdapter(contacts, new ArrayList<ContactInfo>(), this);
        EditText editSearch = (EditText) mView.findViewById(R.id.etSearch);
        editSearch.addTextChangedListener(new SearchTextWatcher());
        recyclerView.setAdapter(addToChatAdapter);

        ivBackground = (ImageView)findViewById(R.id.ivBackground);
        backgroundLayout = (RelativeLayout)findViewById(R.id.llBackground);

        ViewTreeObserver vto = backgroundLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutHeight = backgroundLayout.getHeight();
            }
        });

        background2Layout = (RelativeLayout)findViewById(R.id.llBackground2);
        tvConnectedTime = (TextView)findViewById(R.id.tvCallDuration);

        setOnClickListeners(findViewById(R.id.llDialer));
        loadSVG();

        content_body = (RelativeLayout)mView.findViewById(R.id.content_body);
        videoCallPane = (RelativeLayout)mView.findViewById(R.id.llVideoLayout);
        videoCallPane.setVisibility(GONE);

        ClientSingleton.getClassSingleton().addAudioListener(this);
        ClientSingleton.toLog(TAG, "onCreateed done: " + (System.currentTimeMillis() - start) + " ms");

        return mView;
    }



    /**
     * Stores the line and runs the same state dispatch as onCall, so both entry points leave the
     * screen in the same shape.
     */
    public void showActiveLine(LineInfo lineInfo) throws Exception {
        currentLineInfo = lineInfo;
        ClientSingleton.toLog(getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
        onCall(lineInfo);
    }

    /**
     * Refreshes the caller name and avatar, hides the duration text, then picks a screen by the
     * raw state number: 1 or 15 go to the outgoing view, 2 to the incoming view, 3 or 5 to the
     * connected view, and 8 or 18 to the teardown; any other value leaves the panels as they are.
     */
    public void onCall(LineInfo lineInfo) {

        ClientSingleton.toLog("BigActiveLine", "onCall lineInfo_.getName()=" + lineInfo
                + " lineInfo_.getState()=" + lineInfo.getState());

        // Set call name and number
        currentLineInfo = lineInfo;
        // Must follow the assignment above, because setOwner and the avatar loader read
        // currentLineInfo instead of taking the line as an argument.
        setOwner();

        tvConnectedTime.setVisibility(View.GONE);

        int state = lineInfo.getState();
        switch (state) {
            case 1:
            case 15:
                gotOutgoingCall();
                break;

            case 2:
                gotIncomingCall();
                break;

            case 3:
            case 5:
                gotConnected();
                break;

            case 8:
            case 18:
                gotDisconnected();
                break;

            default:
                break;
        }
        // Re-applies the stored speaker state and an unmuted microphone icon after every state
        // change, so the buttons match the audio route whichever state arrived.
        setSpeakerphoneOn(ClientSingleton.isSpeackerphoneOn());
        setMicrophoneMute(false);
    }

    /**
     * Posted to mHandler so the panel switch runs on the UI thread; the video flag on the line
     * decides between the audio and the video incoming panel.
     */
    private void gotIncomingCall() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentLineInfo.isVideoEnabled()) {
                    setIncomingVideoCall();
                } else {
                    setIncomingCall();
                }
                mHandler.removeCallbacks(this);
            }
        });
    }

    /**
     * Hides the connected panel and shows the incoming panel, checking visibility first so views
     * that are already in place are not set again.
     */
    private void setIncomingCall(){
        if (findViewById(R.id.call_connected).getVisibility() != GONE) {
            findViewById(R.id.call_connected).setVisibility(GONE);
        }
        if (findViewById(R.id.call_incoming).getVisibility() != VISIBLE) {
            findViewById(R.id.call_incoming).setVisibility(VISIBLE);
        }
        ((TextView)findViewById(R.id.tvTitle)).setText(ClientApplication.getClassSingleton().getString(R.string.call_incoming));
    }
    /**
     * Same switch as setIncomingCall, but it reveals the video incoming panel and its title
     * instead.
     */
    private void setIncomingVideoCall() {
        if (findViewById(R.id.call_connected).getVisibility() != GONE) {
            findViewById(R.id.call_connected).setVisibility(GONE);
        }
        if (findViewById(R.id.call_video_incoming).getVisibility() != VISIBLE) {
            findViewById(R.id.call_video_incoming).setVisibility(VISIBLE);
        }
        ((TextView)findViewById(R.id.tvTitle)).setText(ClientApplication.getClassSingleton().getString(R.string.call_video_incoming));
    }

    /**
     * Skips the update when no line is set or when the video-channel view is active; otherwise it
     * posts the panel change with a 100 ms delay, and by then currentLineInfo is read again, not
     * captured.
     */
    private synchronized void gotOutgoingCall() {

        if (currentLineInfo == null ){
            return;
        }
        if(ClientSingleton.IS_VIDEO_CHANNEL_VIEW){
            return;
        }
        // The runnable shows the connected panel and picks the outgoing title text from the line's
        // video flag.
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        if (currentLineInfo.isVideoEnabled()) {
                            ((TextView)findViewById(R.id.tvTitle)).setText(ClientApplication.getClassSingleton().getString(R.string.call_video_outgoing));

                        }
                        findViewById(R.id.call_connected).setVisibility(VISIBLE);

                        // get the outcoming call string
                        ((TextView)findViewById(R.id.tvTitle)).setText(ClientApplication.getClassSingleton()
                                .getString(currentLineInfo.isVideoEnabled()
                                        ? R.string.call_video_outgoing
                                        : R.string.call_outgoing));
                        mHandler.removeCallbacks(this);
                    }
                },
                100
        );
    }

    /**
     * Posted through the duration TextView so it runs on the UI thread; it starts the duration
     * clock, then swaps the incoming panels and the title for the timer and the connected
     * controls.
     */
    private void gotConnected() {

        tvConnectedTime.post(() -> {
            isConnected = true;
            // elapsedRealtime is not affected by changes to the wall clock, so the shown duration
            // stays right if the user changes the time during a call.
            startConnect = SystemClock.elapsedRealtime();

            // Removing any pending tick before sending a new one keeps a single once-per-second
            // loop, even if the connected state arrives twice.
            timeHandler.removeMessages(UPDATE_RECORD_TIME);
            timeHandler.sendEmptyMessage(UPDATE_RECORD_TIME);

            if (findViewById(R.id.call_incoming).getVisibility() != GONE) {
                findViewById(R.id.call_incoming).setVisibility(GONE);
            }
            if (findViewById(R.id.call_video_incoming).getVisibility() != GONE) {
                findViewById(R.id.call_video_incoming).setVisibility(GONE);
            }

            findViewById(R.id.tvTitle).setVisibility(GONE);
            tvConnectedTime.setVisibility(VISIBLE);

            findViewById(R.id.call_connected).setVisibility(VISIBLE);
        });
    }

    /**
     * Tears down a call: stops video on the connector, queues clear() to reset the panels and the
     * timer, closes any open video pane, and brings back the normal call body.
     */
    public void gotDisconnected() {
        ClientSingleton.toLog(toString(), "gotDisconnected currentLineInfo " + currentLineInfo
                + " state=" + (currentLineInfo != null ? currentLineInfo.getState() : -1)
                + "\nvideoStarted=" + videoStarted
                + " ClientSingleton.videoCallActivityVisible=" + ClientSingleton.videoCallActivityVisible
                + "  videoCallScreen=" + videoCallScreen
        );

        // Video is stopped before the pane is closed, so the connector no longer feeds a screen
        // that is about to be dropped.
        ClientSingleton.getClientConnector().stopVideo();
        // clear() runs later on mHandler, so currentLineInfo is still set when the code below runs
        // and becomes null only afterwards.
        mHandler.post(()-> clear());

        if (videoCallScreen != null) {
            videoCallScreen.closeLayout();
            videoCallScreen = null;
        }

        // Resetting this shared flag lets the next makeVideoCall build a new video pane through
        // initVideo.
        ClientSingleton.videoCallActivityVisible = false;
        content_body.setVisibility(VISIBLE);
        videoCallPane.setVisibility(GONE);
    }

    /**
     * True while a video pane from initVideo is open and not yet closed by gotDisconnected.
     */
    public boolean isVideoScreenAvailable(){
        return videoCallScreen != null;
    }

    /**
     * Takes the active line from LineActions and, if there is one, starts video with the speaker
     * on and the microphone unmuted; with no active line it does nothing.
     */
    public void makeVideoLiveTv() {
        currentLineInfo = LineActions.getActiveLine();
        if (currentLineInfo != null) {
            makeVideoCall();
            setSpeakerphoneOn(true);
            setMicrophoneMute(false);
        }
    }

    /**
     * For a line in state 2 it answers with video; otherwise it opens the video pane if the shared
     * flag shows none, then asks the connector to start video, and any exception is only printed.
     * currentLineInfo must be non-null before this is called.
     */
    public void makeVideoCall() {
            ClientSingleton.toLog(getClass().getSimpleName(), "makeVideoCall currentLineInfo.getState() =" + currentLineInfo.getState()
                    + " ClientSingleton.videoCallActivityVisible=" + ClientSingleton.videoCallActivityVisible);

        // State 2 is the same value onCall sends to the incoming panel, so here pressing video
        // answers the ringing call with video on.
        if (currentLineInfo.getState() == 2) {
            ClientSingleton.getClientConnector().answerCall(currentLineInfo, true);

        } else {

            try {
                if (!ClientSingleton.videoCallActivityVisible ){
                    initVideo(true);
                }
                ClientSingleton.getClientConnector().startVideo();
                ClientSingleton.toLog(getClass().getSimpleName(), "makeVideoCall video started ClientSingleton.videoCallActivityVisible="
                        + ClientSingleton.videoCallActivityVisible);

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * Builds the in-call video pane for the first contact of the line: sets up the door-key
     * buttons, sizes the preview, swaps content_body for the video pane, then schedules the camera
     * and button steps on Timer threads.
     */
    private void initVideo(boolean restartCamera) {
        // Takes the first contact in the line's collection; an empty collection makes next() throw
        // before the null check is reached.
        ContactInfo contact = (ContactInfo) (currentLineInfo.getContacts().iterator().next());
        if (contact == null) {
            return;
        }

        ((ImageView) findViewById(R.id.ivVideoCallKey))
                .setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                .getSvgBitmap(R.raw.open_lock_white));
        // Both key buttons send the first character of the connector property "command_button", or
        // '1' when that property is null.
        findViewById(R.id.ivVideoCallKey).setOnClickListener(l->{

            String digit = ClientSingleton.getClientConnector().getProperty("command_button") != null
                    ? (String) ClientSingleton.getClientConnector().getProperty("command_button") : "1";
            ClientSingleton.getClientConnector().sendDigit(digit.toCharArray()[0]);
        });

        ((ImageView) findViewById(R.id.btDoorPhone))
                .setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.toks_on));
        findViewById(R.id.btDoorPhone).setOnClickListener(l->{

            String digit = ClientSingleton.getClientConnector().getProperty("command_button") != null
                    ? (String) ClientSingleton.getClientConnector().getProperty("command_button") : "1";
            ClientSingleton.getClientConnector().sendDigit(digit.toCharArray()[0]);
        });
        // The preview size comes from dimension resources and is applied both to the door-phone
        // frame and, outside channel view, to the camera frame.
        int prevWidth = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.video_prev_width);
        int prevHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.video_prev_height);
        findViewById(R.id.llDoorPhone).getLayoutParams().width = prevWidth;
        findViewById(R.id.llDoorPhone).getLayoutParams().height = prevHeight;

        // Setting the shared flag here keeps makeVideoCall from building a second pane until
        // gotDisconnected resets it.
        ClientSingleton.videoCallActivityVisible = true;
        isConnected = true;

        content_body.setVisibility(GONE);
        videoCallScreen = new VideoCallScreen(videoCallPane, contact,true, currentLineInfo);
        videoCallScreen.setLayoutsVisible();
        videoCallPane.setVisibility(VISIBLE);

        // Staged start-up: capture is enabled after 1000 ms, the camera starts after 2000 ms, and
        // the title and SIP rows are hidden after 4000 ms, with a second hide task at 6000 ms in
        // case the rows were visible again by then.
        Timer timer = new Timer();
        timer.schedule(getTimerClass(), 4000);
        Timer transmitTimer = new Timer();
        transmitTimer.schedule(new startTransmitter(), 1000);
        Timer camTimer = new Timer();
        camTimer.schedule(new startCamera(restartCamera), 2000);
        Timer hideTimer = new Timer();
        hideTimer.schedule(new hideButtons(), 6000);

        // In video-channel view the local camera frame shrinks to 1x1 pixel and the rotate, video
        // and mute controls become invisible, so only the remote picture is left; otherwise they
        // return to full size and visible.
        if(ClientSingleton.IS_VIDEO_CHANNEL_VIEW){
            findViewById(R.id.ivVideoCallRotate).setVisibility(INVISIBLE);
            findViewById(R.id.flCameraLayout).getLayoutParams().width = 1;
            findViewById(R.id.flCameraLayout).getLayoutParams().height = 1;
            findViewById(R.id.ibVideoCallVideo).setVisibility(INVISIBLE);
            findViewById(R.id.ibVideoCallMute).setVisibility(INVISIBLE);
        } else {
            findViewById(R.id.ivVideoCallRotate).setVisibility(VISIBLE);
            findViewById(R.id.flCameraLayout).getLayoutParams().width = prevWidth;
            findViewById(R.id.flCameraLayout).getLayoutParams().height = prevHeight;
            findViewById(R.id.ibVideoCallVideo).setVisibility(VISIBLE);
            findViewById(R.id.ibVideoCallMute).setVisibility(VISIBLE);
        }
    }

    /**
     * Forgets the line, stops the duration clock, then on the UI thread hides every call panel,
     * shows the title again and restores the default backgrounds.
     */
    private void clear() {
        currentLineInfo = null;
        startConnect = 0;
        // Stops the pending tick; startConnect is already 0, so a tick that still runs changes
        // nothing on screen.
        timeHandler.removeMessages(UPDATE_RECORD_TIME);

        // Posted because clear() itself may be reached from another thread's callback, and views
        // must be changed on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvTitle).setVisibility(VISIBLE);
                tvConnectedTime.setVisibility(View.GONE);
                findViewById(R.id.call_incoming).setVisibility(GONE);
                findViewById(R.id.call_video_incoming).setVisibility(GONE);
                findViewById(R.id.call_add_contact_view).setVisibility(GONE);
                findViewById(R.id.call_numpad_view).setVisibility(GONE);
                findViewById(R.id.call_connected).setVisibility(GONE);
                refreshBackground();
            }
        });
    }

    /**
     * Once-per-second ticker that formats the time since startConnect as MM:SS, or HH:MM:SS after
     * an hour, and re-posts itself one second later.
     */
    Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (startConnect > 0) {
                // Adding 500 ms before the integer divide rounds to the nearest second: 59,600 ms
                // gives 60100 / 1000 = 60, shown as 01:00, and 3,725,400 ms gives 3725 s, so
                // minutes 62, hours 1, sec 5, minutes 2, and the text 01:02:05.
                long timeCount = (SystemClock.elapsedRealtime() - startConnect + 500) / 1000;
                long sec = timeCount;
                long minutes = sec / 60;
                long hours = minutes / 60;
                sec -= (minutes * 60);
                minutes -= (hours * 60);

                String str = null;
                secondsString = Long.toString(sec);
                if (secondsString.length() < 2) {
                    secondsString = "0" + secondsString;
                }
                minutesString = Long.toString(minutes);
                if (minutesString.length() < 2) {
                    minutesString = "0" + minutesString;
                }
                text = minutesString + ":" + secondsString;

                // The hour field is added only once a full hour has passed, so shorter calls keep
                // the two-field form.
                if (hours > 0) {
                    str = Long.toString(hours);
                    if (str.length() < 2) {
                        str = "0" + str;
                    }
                    text = str + ":" + text;
                }

                try {
                    tvConnectedTime.setText(text);
                } catch (Exception e) {
                }
            }
            // The tick is re-posted even while startConnect is 0, so the loop keeps running until
            // clear() or gotConnected removes its messages.
            if (timeHandler != null) {
                timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
            }
        }
    };

    /**
     * On the first call it shows the add-contact list, hides the numpad and the top row, and
     * unchecks all contacts; a second call only resets the flag and leaves the panels as they are.
     */
    private synchronized void loadAddContactFrame() {

        if (isAddContactFragmentVisible) {
            // Close Add Contact Fragment
            isAddContactFragmentVisible = false;
        } else {
            // Show Add Contact Fragment
            isAddContactFragmentVisible = true;
            findViewById(R.id.call_add_contact_view).setVisibility(VISIBLE);
            findViewById(R.id.call_numpad_view).setVisibility(GONE);
            ((TableRow)findViewById(R.id.trTopRow)).setVisibility(GONE);
            addToChatAdapter.unCheck(contacts);
        }

    }

    /**
     * Gives this view as click listener to every ImageButton or TextView that MobileApplication
     * lists under the given view, skipping the one with the android.R.id.home id; a null child
     * list leaves all listeners unset.
     */
    private void setOnClickListeners(View view) {

        ArrayList<View> allChildren = MobileApplication.getInstance().getAllChildren(view);
        if (allChildren != null) {
            for (View buttonView : allChildren) {
                if (buttonView.getId() == android.R.id.home) {
                    continue;
                }

                if (buttonView instanceof ImageButton) {
                    ImageButton button = (ImageButton) buttonView;
                    button.setOnClickListener(this);

                } else if (buttonView instanceof TextView) {
                        TextView textButton = (TextView) buttonView;
                        textButton.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Picks the caller name in order: the line's toString, then the contact collection's toString
     * with its outer brackets cut, then the connected number if that throws. The text is set on
     * the UI thread, and the avatar load starts after it.
     */
    private void setOwner() {

        String lName = null;

        try {
            lName = currentLineInfo.toString();
        } catch (Exception e) {
        }

        // Used only when the line's own text is null or empty; for contacts printed as "[Anna]"
        // the cut gives "Anna", while "[]" is too short to cut and is handled below.
        if (lName == null || lName.length() == 0) {
            try {
                lName = currentLineInfo.getContacts().toString();

                if (lName.length() > 2) {
                    lName = lName.substring(1, lName.length() - 1);
                }
            } catch (Exception e) {

                lName = currentLineInfo.getConnectedNumber();
            }

            // An empty contact collection prints as "[]", length 2, so the line's name is used
            // instead.
            if (lName.startsWith("[")) {
                if (lName.length() == 2) {
                    lName = currentLineInfo.getName();
                }
            }
        }

        // Copied into a final local so the posted runnable can read it after the method returns.
        final String owner = lName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) mView.findViewById(R.id.tvLPName)).setText(owner);
            }
        });

        getAvatar();

    }


    // Add to Chat list Listeners - Interface Methters
    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean isChecked) {


    }

    /**
     * Picking a contact closes the add-contact state and dials that contact's number through
     * MobileApplication, passing false.
     */
    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contactinfo) {

        isAddContactFragmentVisible = false;

        // Call the selected contact
        MobileApplication.makeCall(contactinfo.getNumber(), false);
    }


    /**
     * Changes only the button background, grey when ison is true and dark otherwise, on the UI
     * thread; the shared OUTGOINGCALL_SPEACKER_ON flag is copied from
     * ClientSingleton.isSpeackerphoneOn, not from ison.
     */
    @Override
    public void setSpeakerphoneOn(boolean ison) {
        mHandler.post(()->{
            ImageCache imageCache = MobileApplication.getInstance().getImageCache();
            ImageButton btn = (ImageButton) mView.findViewById(R.id.btSpeaker);
            // The flag follows the audio state ClientSingleton reports at the time the runnable
            // runs, not the argument.
            ClientSingleton.OUTGOINGCALL_SPEACKER_ON = ClientSingleton.isSpeackerphoneOn();
            if (btn != null) {
                imageCache.getSvgBitmap(R.raw.ic_dinamic_big_white, true);
                int drawable = (ison) ? R.drawable.dark_grey_button_background : R.drawable.dark_button_background;
                // View.setBackground exists from API 16 on, so older platforms fall back to
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT > 15) {
                    //if jellybean
                    btn.setBackground(getResources().getDrawable(drawable));
                } else {
                    btn.setBackgroundDrawable(getResources().getDrawable(drawable));
                }
            }
        });
    }

    /**
     * On the UI thread it swaps both the icon and the background of the mute button: the off
     * microphone icon on grey when ison is true, the white icon on dark otherwise.
     */
    @Override
    public void setMicrophoneMute(boolean ison) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                ImageButton btn = (ImageButton) mView.findViewById(R.id.btMute);
                if (btn != null) {
                    Bitmap bmp = imageCache.getSvgBitmap((ison) ? R.raw.ic_microphon_big_off : R.raw.ic_microphon_big_white, true);
                    int drawable = (ison) ? R.drawable.dark_grey_button_background : R.drawable.dark_button_background;
                    if (android.os.Build.VERSION.SDK_INT > 15) {
                        //if jellybean
                        btn.setBackground(getResources().getDrawable(drawable));
                    } else {
                        btn.setBackgroundDrawable(getResources().getDrawable(drawable));
                    }
                    btn.setImageBitmap(bmp);
                }
            }
        });
    }

    // Load SVG icons
    private void loadSVG() {

        // Sets icons from SVG resources and this view as click listener on each call button found
        // in mView; a missing button is skipped, and a failure on the numpad icon is logged
        // without stopping the rest.
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ImageButton button;
        Bitmap bmp;

        if ((button = (ImageButton) mView.findViewById(R.id.btMute)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.ic_microphon_big_white, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) mView.findViewById(R.id.btSpeaker)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.ic_dinamic_big_white, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        // One bitmap is shared by the three reject buttons, and the answer bitmap below by both
        // accept buttons, so each SVG is rendered once.
        bmp = imageCache.getSvgBitmap(R.raw.ic_call_big, true);

        if ((button = (ImageButton) mView.findViewById(R.id.btReject)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) mView.findViewById(R.id.btIncomingReject)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) mView.findViewById(R.id.btIncomingVideoReject)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        bmp = imageCache.getSvgBitmap(R.raw.ic_call_answer_big, true);
        if ((button = (ImageButton) mView.findViewById(R.id.btIncomingAccept)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }



        if ((button = (ImageButton) mView.findViewById(R.id.btVideoIncomingAccept)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        bmp = imageCache.getSvgBitmap(R.raw.ic_video_answer_big, true);
        if ((button = (ImageButton) mView.findViewById(R.id.btIncomingVideo)) != null) {
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }
        // Video button
        if ((button = (ImageButton) mView.findViewById(R.id.btVideo)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.ic_video_big_white, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        // Add contact
        if ((button = (ImageButton) mView.findViewById(R.id.btAddContact)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.ic_contact_add_big, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        // Backpress button
        if ((button = (ImageButton) mView.findViewById(R.id.btBackpress)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.nav_back, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) mView.findViewById(R.id.btMore)) != null) {
            bmp = imageCache.getSvgBitmap(R.raw.ic_more_big_white, true);
            button.setImageBitmap(bmp);
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) mView.findViewById(R.id.btNumpad)) != null) {
            try {
                bmp = imageCache.getSvgBitmap(R.raw.ic_dialpad_big_white, true);
                button.setImageBitmap(bmp);
                button.setOnClickListener(this);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        // Starts both toggle buttons in their off look; ivAvatar is assigned last, so
        // refreshBackground and the avatar code need loadSVG to have run.
        this.setSpeakerphoneOn(false);
        this.setMicrophoneMute(false);
        // ivAvatar is read later by getAvatar, setDefaultAvatar and refreshBackground, so it must
        // be set before any of them runs.
        ivAvatar = (MovieViewer) mView.findViewById(R.id.ivAvatar);

    }

    /**
     * Sends each call button to its action on the connector or the notification helper. The first
     * contact of the line is read first, and if there is no line or no contact the exception
     * returns early, so clicks do nothing without a current line.
     */
    @Override
    public void onClick(View view) {

        String clicked = "";
        ContactInfo contact = null;
        // This read also acts as a guard: currentLineInfo being null or its contacts empty throws
        // here and ends the click.
        try{
            contact = (ContactInfo)(currentLineInfo.getContacts().iterator().next());
        }catch (Exception e){
            return;
        }
            if (view.getId() == R.id.btVideoIncomingAccept ||
                    view.getId() == R.id.btIncomingVideo ) {

                // The video answer goes ahead only when the context grants video permission for
                // this contact; the click label is set whatever the result.
                if (ClientSingleton.getClassSingleton().getContext() != null) {
                    if (ClientSingleton.getClassSingleton().getContext().checkVideoPermission(contact)) {
                        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                        ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
                    }
                    clicked ="btVideoAccept";
                }

            }else if (view.getId() == R.id.btAudioAccept ||
                    view.getId() == R.id.btIncomingAccept) {
            // Answers as audio and marks the line as not video, so later screens take the audio
            // path.
            boolean answered = false;
                ClientSingleton.getClientConnector().answerCall(currentLineInfo, answered);
                currentLineInfo.setVideo(answered);
                clicked = "btAccept";
            } else if (view.getId() == R.id.btReject ||
                    view.getId() == R.id.btVideoReject ||
                    view.getId() == R.id.btIncomingReject ||
                    view.getId() == R.id.btIncomingVideoReject) {
                clicked = "btReject";
                try {
                    ClientSingleton.getClientConnector().dropCall(currentLineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.btOutSpeaker) {
                // Speaker and mute go through the call notification helper keyed by the line's
                // hash code, which then calls setSpeakerphoneOn or setMicrophoneMute back through
                // the audio listener.
                CallNotificationHelper.setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
                clicked = "btSpeaker";
            } else if (view.getId() == R.id.btOutReject) {
                clicked = "btReject";
                try {
                    ClientSingleton.getClientConnector().dropCall(currentLineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.btSpeaker) {
                CallNotificationHelper.setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
                clicked = "btSpeaker";
            } else if (view.getId() == R.id.btRejectBig) {
                clicked = "btReject";
                try {
                    ClientSingleton.getClientConnector().dropCall(currentLineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.ivBackArrow) {
                ClientSingleton.getClassSingleton().getContext();
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfo);
                clicked = "ivBackArrow";
            } else if (view.getId() == R.id.btVideo) {
                clicked = "btVideo";
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
            } else if (view.getId() == R.id.btChat) {
                clicked = "btChat";

                if (contact != null) {
                    ClientSingleton.getClassSingleton().getContext(contact.getUserID());
                    Intent filterIntent = new Intent(Constants.SWITCH_TO_SESSIONS);
                    filterIntent.putExtra(IntentConstants.KEY_CONTACT_ID, contact.getUserID());
                    getContext().sendBroadcast(filterIntent);

                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
                }
            } else if (view.getId() == R.id.btAddContact) {
                clicked = "btAddContact";
                loadAddContactFrame();
            } else if (view.getId() == R.id.btNumpad) {
                // The numpad is created on the first press and kept; each press gives it the last
                // measured layout height and toggles it up or down.
                if (numpad == null) {
                    numpad = new Numpad(MobileApplication.getInstance().getContext(), this);
                }
                numpad.setScreenHeight(layoutHeight);
                numpad.numpadUpDown();
            } else if (view.getId() == R.id.btMute) {
                CallNotificationHelper.setNotificationState(CallConstants.GOT_MUTING_CALL, currentLineInfo.hashCode());
                clicked = "btMute";
            }

        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=" + clicked);
    }

    /**
     * Loads the caller picture on a new thread so file and bitmap work stay off the UI thread.
     * Only a line with exactly one contact that has an avatar can give a photo; any other
     * non-empty case falls back to the default look, and an empty or missing contact set changes
     * nothing.
     */
    private void getAvatar(){

        Runnable runnable = new Runnable() {

            public void run() {
                if (currentLineInfo == null || currentLineInfo.getContacts() == null || currentLineInfo.getContacts().isEmpty()) {

                } else {
                    Bitmap bitmap = null;
                    // Lines with several contacts skip the lookup, leave bitmap null, and end in
                    // setDefaultAvatar.
                    if (currentLineInfo.getContacts().size() == 1) {
                        ContactInfo contact = (ContactInfo) (currentLineInfo.getContacts().iterator().next());

                        try {
                            MobileApplication.toLog("M1BigActiveLine","getAvatar size =" + width + "x" + height);
                            if (contact.hasAvatar()) {
                                File file = ClientSingleton.getClientConnector().getAvatar(contact);
                                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                                bitmap = imageCache.getProfileAvatar(file, width, height);
                            }
                        } catch (Exception exp) {
                            MobileApplication.errorToLog(exp);
                        }
                    }

                    // With a bitmap, the photo fills ivBackground while the second background and
                    // the round avatar are hidden; the view changes are posted back to mHandler
                    // because this runs on the worker thread.
                    if (bitmap != null) {
                        MobileApplication.toLog("M1BigActiveLine","getAvatar ava2.size =" + bitmap.getWidth() + "x" + bitmap.getHeight());
                        final Drawable avatar = new BitmapDrawable(getResources(), bitmap);
                        mHandler.post(new Runnable() {
                            public void run() {

                                if (background2Layout.getVisibility() == VISIBLE) {
                                    background2Layout.setVisibility(GONE);
                                }
                                if (ivAvatar.getVisibility() == VISIBLE) {
                                    ivAvatar.setVisibility(INVISIBLE);
                                }
                                if (ivBackground.getVisibility() == INVISIBLE) {
                                    ivBackground.setVisibility(VISIBLE);
                                }
                                ivBackground.setImageDrawable((BitmapDrawable) avatar);
                                MobileApplication.toLog("M1BigActiveLine","getAvatar setBackgraund bitmap");
                            }
                        });
                    } else {
                        setDefaultAvatar();
                    }
                }
            }
        };

        // A plain thread per call; nothing joins it, so an older load may finish after a newer
        // call has changed currentLineInfo.
        Thread taskMonitor = new Thread(runnable);
        taskMonitor.start();
    }

    /**
     * Reverses the photo layout on the UI thread: shows the second background and the avatar view,
     * hides ivBackground and drops its image.
     */
    private void setDefaultAvatar(){

                mHandler.post(new Runnable() {
                    public void run() {

                        if (background2Layout.getVisibility() ==  GONE) {
                            background2Layout.setVisibility(VISIBLE);
                        }
                        if (ivBackground.getVisibility() == VISIBLE) {
                            ivBackground.setVisibility(INVISIBLE);
                        }
                        if (ivAvatar.getVisibility() == INVISIBLE) {
                            ivAvatar.setVisibility(VISIBLE);
                        }
                        ivBackground.setImageDrawable(null);
                        MobileApplication.toLog("M1BigActiveLine","getAvatar setDefaultAvatar");

                    }

        });
    }

    /**
     * Filters the add-contact list as the search text changes, matching the text
     * case-insensitively as a substring of each contact's number or name.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable e) {


            String et = e.toString().toLowerCase();
            // With empty text the loop below still runs, and indexOf("") is 0 for every contact,
            // so the final call passes every position.
            if (e == null || e.length() == 0) {
                addToChatAdapter.updateVisibleRows(null);
            }

            ArrayList<Integer> positions = new ArrayList<Integer>();
            List<ContactInfo> chatItems = addToChatAdapter.getValues();

            // Collect positions of contacts whose number or name contains the search text
            for (int i = 0, count = chatItems.size(); i < count; i++) {
                ContactInfo contact = chatItems.get(i);
                // Positions index into the adapter's own values list, so they stay right only
                // while that list keeps its order.
                if (contact.getNumber().toLowerCase().indexOf(et) > -1 ||
                        contact.getName().toLowerCase().indexOf(et) > -1) {
                    positions.add(i);
                }
            }

            addToChatAdapter.updateVisibleRows(positions);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

    }

    /**
     * Restores the default call backgrounds and the round avatar; errors from the avatar view are
     * swallowed so clear() still finishes.
     */
    private void refreshBackground(){

        if (background2Layout.getVisibility() ==  GONE) {
            background2Layout.setVisibility(VISIBLE);
        }
        if (Build.VERSION.SDK_INT > 15) {
            backgroundLayout.setBackground(getResources().getDrawable(R.drawable.m1_call_background));
            background2Layout.setBackground(getResources().getDrawable(R.drawable.m1_call3_background));

        } else {
            backgroundLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.m1_call_background));
            background2Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.m1_call3_background));

        }
        try {
            if (ivAvatar.getVisibility() == INVISIBLE) {
                ivAvatar.setVisibility(VISIBLE);
            }
        } catch (Exception exp) {
        }

    }

    /**
     * Returns a new task each time, because a TimerTask can be scheduled only once.
     */
    public M1BigActiveLine.hideButtons getTimerClass(){

        return new hideButtons();
    }

    /**
     * Hides the SIP line and title rows of the video pane a few seconds after it opens, giving the
     * video more room.
     */
    class hideButtons extends TimerTask {

        public void run() {


            // TimerTask runs on the Timer's own thread, so the view changes are posted to the main
            // looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                public void run() {

                    if (mView.findViewById(R.id.llSipLine).getVisibility() == VISIBLE) {
                        mView.findViewById(R.id.llSipLine).setVisibility(GONE);
                    }
                    if (mView.findViewById(R.id.llTitle).getVisibility() == VISIBLE) {
                        mView.findViewById(R.id.llTitle).setVisibility(GONE);
                    }

                    mView.findViewById(R.id.llSipLine).invalidate();
                    mView.findViewById(R.id.llTitle).invalidate();
                    // Cancels this task and purges the timer from Utils.getTimer(); the Timer made
                    // in initVideo is not the one purged here.
                    cancel();
                    Utils.getTimer().purge();
                }
            });
        }
    }

    /**
     * Turns on capture at the connector from the Timer thread, one second after the video pane
     * opens.
     */
    class startTransmitter extends TimerTask {

        public void run() {

            ClientSingleton.getClientConnector().setCapturing(true);
            ClientSingleton.toLog(getClass().getSimpleName(), "makeVideoCall setCapturing started ");
        }
    }

    /**
     * Starts the local camera of the open video pane, first stopping it when restart is set.
     */
    class startCamera extends TimerTask {
        boolean restart;

        startCamera(boolean restart){
            this.restart = restart;
        }

        public void run() {


            // Read into a local so the null check and the calls use the same pane even if
            // gotDisconnected clears the field at the same moment.
            VideoCallScreen screen = videoCallScreen;
            if (restart && screen != null) {
                screen.stopCamera();
                try {
                    // Waits 1500 ms on the Timer thread between stopping and starting the camera;
                    // the UI thread is not blocked.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Read again after the pause, since the call may have ended and the pane been closed
            // meanwhile.
            screen = videoCallScreen;
            if (screen != null) {
                screen.startCamera();
            }


        }
    }

}
