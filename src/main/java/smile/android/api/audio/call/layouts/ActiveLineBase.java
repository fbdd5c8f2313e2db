/*
 * Renders a call screen as a LinearLayout that follows at most two call lines in a two-slot array.
 * onCall swaps an outgoing, incoming or connected fragment into the buttons frame as line states
 * arrive. The first slot drives the main tiles, the background and a once-a-second elapsed-time
 * label. The second slot feeds a separate panel whose buttons pick up, transfer, join, hang up or
 * activate a line through the client connector. setCallInfo claims the first slot and wires those
 * buttons. gotDisconnect empties both slots, stops the timer and any video, and unwires the
 * buttons again.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Iterator;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragments.CallConnectedFragment;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.KeypadFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Reacts to clicks itself only for the back arrow; every other button gets its own anonymous
 * listener when the second-line controls are wired.
 */
public class ActiveLineBase extends LinearLayout implements View.OnClickListener {

    /**
     * Indexes 0 and 1 into currentLineInfos, assigned in the constructor; the rest of the class
     * never uses literal indexes.
     */
    private final int FIRST_LINE, SECOND_LINE;
    private PermissionRequestActivity permissionRequestActivity;
    private TextView tvConnectedTime;
    /**
     * Epoch milliseconds at which the first line connected, copied from its LineInfo. The timer
     * only ticks and reschedules while this is above zero, so zeroing it stops the label.
     */
    private long startFirstConnect = 0;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this view, and timer ticks run there.
     */
    private Handler firstLineHandler = new Handler();
    /**
     * Used to post speaker, mute and avatar updates, so they run on a later turn of the
     * constructing thread's looper rather than inside the caller.
     */
    private Handler mHandler = new Handler();
    private View mView;
    /**
     * Codes naming which fragment sits in the buttons frame; currentFragment starts at -1.
     * setSpeakerphoneOn and setMicrophoneMute dispatch on it.
     */
    private int INCOMING_CALL_FRAGMENT = 0, OUTGOING_CALL_FRAGMENT = 1, CONNECTED_CALL_FRAGMENT = 2, currentFragment = -1;
    /**
     * Slot FIRST_LINE holds the line shown on the main screen, slot SECOND_LINE the line shown in
     * the second-line panel; either may be null.
     */
    private LineInfo[] currentLineInfos = new LineInfo[2];
    private RelativeLayout backgroundLayout;
    private OutgoingCallFragment outgoingCallFragment;
    private IncomingCallFragment incomingCallFragment;
    private CallConnectedFragment callConnectedFragment;

    /**
     * Scratch strings the timer builds on each tick before writing the label.
     */
    private String secondsString, minutesString, text;
    private KeypadFragment numpad;
    /**
     * Read and cleared only by gotDisconnect, which stops video through the connector when it is
     * true.
     */
    private boolean videoStarted;

    /**
     * Builds the view from the application context, so it has no activity theme or window of its
     * own until it is attached somewhere.
     */
    public ActiveLineBase() {
        super(ClientSingleton.getApplicationContext());
        FIRST_LINE = 0;
        SECOND_LINE = 1;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated children to this layout and returns this
        // same view. Every mView lookup later therefore searches this layout.
        mView = inflater.inflate(R.layout.call_base_line_layout, this);

        tvConnectedTime = mView.findViewById(R.id.tvConnectedTime);
        backgroundLayout = findViewById(R.id.mainScreen);
        permissionRequestActivity = ClientSingleton.getClassSingleton().getContext();

    }

    /**
     * Paints the given layout with a fixed two-colour diagonal gradient. Any exception while
     * resolving the colours or setting the background is swallowed, so a failure leaves the old
     * background in place.
     */
    public void setBackgroundLayout(LineInfo lineInfo_, RelativeLayout backgroundLayout) {

        ContactInfo contactInfo = null;
        if (lineInfo_.getContacts().size() > 0)
            contactInfo = lineInfo_.getContacts().iterator().next();
        try {
            backgroundLayout.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{
                            ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.colorRingTabLayout),
                            ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.colorPrimaryDark)
                    }
            ));
        } catch (Exception e) {
        }
    }

    /**
     * Paints the screen's own background with a grey three-stop diagonal gradient. finishActivity
     * and the state-8 release path use it when a call ends.
     */
    private void setBackgroundLayout() {
        GradientDrawable backgroundGradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey1),
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey2),
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey1)
                });
        backgroundLayout.setBackground(backgroundGradient);
        ClientSingleton.toLog("BIGLAYOUT", "finishActivity()");
    }

    /**
     * Central entry for line updates. A null line resets everything. Otherwise the line's state
     * picks one of several paths. A path may fill or empty slots, or it may build a fragment view
     * that replaces the buttons frame. Every path that does not return ends by re-applying the
     * speaker state and unmuting.
     */
    public void onCall(final LineInfo lineInfo_) {
        if (lineInfo_ == null) {
            gotDisconnect();
            return;
        }

        ClientSingleton.toLog("BigActiveLine", "onCall "
                + "lineInfo_.getName()=" + lineInfo_ + " lineInfo_.getState()=" + lineInfo_.getState() + "\n"
                + "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " "
                + "currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);

        // Hidden on every update; only the first-line connected path turns it back on, through
        // resetTimers.
        tvConnectedTime.setVisibility(GONE);
        LinearLayout llButtonsFrame = mView.findViewById(R.id.llButtonsFrame);
        // Stays null unless a fragment path builds a view. Release, hold, second-line and state-5
        // updates therefore leave the current fragment in the frame.
        View view = null;

        // States not listed here change nothing in the switch, but they still reach the speaker
        // and mute refresh below.
        switch (lineInfo_.getState()) {
            // States 0, 8 and 18 release a line. If a second line exists, its panels are hidden
            // and the slots are compacted. Otherwise the whole screen is finished, but only when
            // the first slot is set and LineActions reports no active line; when an active line
            // remains, nothing happens here.
            case 0:
            case 8:
            case 18:
                if (currentLineInfos[SECOND_LINE] != null) {
                    // The visibility check avoids queuing needless posts. The hide itself is
                    // posted, so it takes effect on the view's next UI pass.
                    if (mView.findViewById(R.id.llSecondLine).getVisibility() != GONE)
                        mView.findViewById(R.id.llSecondLine).post(() ->
                                mView.findViewById(R.id.llSecondLine).setVisibility(GONE)
                        );
                    if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != GONE)
                        mView.findViewById(R.id.llSecondLineOnHold).post(() ->
                                mView.findViewById(R.id.llSecondLineOnHold).setVisibility(GONE)
                        );

                    // Promotion example: slots hold A and B and A ends. The first slot becomes B,
                    // the second null, and setCallInfo(B) redraws the main tiles. Because the
                    // first slot is already set, initSecondLine is not run again.
                    if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                        currentLineInfos[FIRST_LINE] = currentLineInfos[SECOND_LINE];
                        currentLineInfos[SECOND_LINE] = null;
                        setCallInfo(currentLineInfos[FIRST_LINE]);
                    } else
                        currentLineInfos[SECOND_LINE] = null;
                } else if (currentLineInfos[FIRST_LINE] != null
                        && LineActions.getActiveLine() == null) {

                    // Shows the end-reason toast and grey background first, because gotDisconnect
                    // then clears the slots that would otherwise be needed.
                    finishActivity(lineInfo_);
                    gotDisconnect();
                    // For state 8 the grey gradient is painted once more after the reset.
                    if (lineInfo_.getState() == 8)
                        setBackgroundLayout();

                }
                ClientSingleton.toLog("BigActiveLine", "onCall DISCONNECTED "
                        + "lineInfo_.getName()=" + lineInfo_ + " lineInfo_.getState()=" + lineInfo_.getState()
                        + " hash=" + lineInfo_.hashCode() + "\n"
                        + "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE]
                        + " hash=" + (currentLineInfos[FIRST_LINE] != null ? currentLineInfos[FIRST_LINE].hashCode() : 0)
                        + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);
                break;
            // States 1 and 15 show the outgoing fragment for the first line. A different line
            // arriving while a first line exists is routed to the second-line panel instead and
            // builds no fragment.
            case 1:
            case 15:
                if (currentLineInfos[FIRST_LINE] != null
                        && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondOutCall(lineInfo_);
                    break;
                }
                setCallInfo(lineInfo_);
                // The fragment is created once and reused; create rebuilds its view for the given
                // line on each update.
                if (outgoingCallFragment == null)
                    outgoingCallFragment = new OutgoingCallFragment(ClientSingleton.getApplicationContext());
                view = outgoingCallFragment.create(lineInfo_);
                currentFragment = OUTGOING_CALL_FRAGMENT;
                break;
            // State 2 follows the same rule as the outgoing path but shows the incoming fragment.
            case 2:
                if (currentLineInfos[FIRST_LINE] != null
                        && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondOutCall(lineInfo_);
                    break;
                }
                setCallInfo(lineInfo_);
                if (incomingCallFragment == null)
                    incomingCallFragment = new IncomingCallFragment(ClientSingleton.getApplicationContext());
                view = incomingCallFragment.create(lineInfo_);
                currentFragment = INCOMING_CALL_FRAGMENT;
                break;
            // States 4 and 16 only matter for the first line, whose hold panel is shown. The same
            // states on the second line change nothing here.
            case 4:
            case 16:
                if (lineInfo_.equals(currentLineInfos[FIRST_LINE]))
                    onHoldFirstLine(View.VISIBLE);
                break;
            case 3:
            case 10:
                // Only the first line drives the connected screen and its timer. Any other
                // connected line puts the first-line hold panel up and is shown as the second
                // line. A line already connected when the screen first sees it is the first.
                if (currentLineInfos[FIRST_LINE] == null)
                    setCallInfo(lineInfo_);
                // Each connected update of the first line hides its hold panel and restarts the
                // timer from the line's own connection time, so the label shows the real elapsed
                // time.
                if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    onHoldFirstLine(View.GONE);
                    resetTimers(lineInfo_);

                    ImageButton ivBackArrow = mView.findViewById(R.id.ivBackArrow);

                    boolean is_night = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
                    // On a locked, secure device the arrow is made invisible but keeps its space,
                    // and no listener is attached. The click that sends GOT_HIDE_SCREEN cannot
                    // then happen.
                    if (ClientSingleton.isDeviceLockedAndSecure()) {
                        ivBackArrow.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // The arrow icon follows the dark-theme setting; if the setting is absent,
                        // the light icon is used.
                        if (!is_night)
                            ivBackArrow.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.nav_back_arrow, false));
                        else ivBackArrow.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.nav_back_night, false));
                        ivBackArrow.setOnClickListener(this);
                    }

                    if (callConnectedFragment == null)
                        callConnectedFragment = new CallConnectedFragment(ClientSingleton.getApplicationContext());
                    // The fragment receives this screen together with the line.
                    view = callConnectedFragment.create(this, lineInfo_);

                    if (lineInfo_.getState() == 5) {
                        callConnectedFragment.setConference(lineInfo_);
                    }
                    currentFragment = CONNECTED_CALL_FRAGMENT;
                } else {
                    // A second connected line shows the first line's hold panel and fills the
                    // second-line panel.
                    onHoldFirstLine(View.VISIBLE);
                    gotSecondOutCall(lineInfo_);
                }
                break;
            case 5:
                lineInfo_.equals(currentLineInfos[FIRST_LINE]);
                break;
        }

        if (view != null) {
            // Clearing first keeps exactly one fragment view in the frame.
            llButtonsFrame.removeAllViews();
            llButtonsFrame.addView(view);
        }

        // Re-applied after every update so a freshly placed fragment matches the current speaker
        // state. The mute call only reaches the connected fragment.
        setSpeakerphoneOn(ClientSingleton.isSpeackerphoneOn());
        setMicrophoneMute(false);
    }

    /**
     * The call's keypad over the buttons; its keys send DTMF.
     */
    public void showNumpad() {
        // The keypad fragment is made once, but its view is rebuilt on every show. removeAllViews
        // keeps earlier copies from stacking up.
        if (numpad == null)
            numpad = new KeypadFragment(ClientSingleton.getApplicationContext());
        LinearLayout llNumpad = mView.findViewById(R.id.llKeypad);
        llNumpad.removeAllViews();
        llNumpad.addView(numpad.create(this));
        llNumpad.setVisibility(VISIBLE);
    }

    /**
     * Only hides the keypad; setCallInfo also hides it on each redraw.
     */
    public void hideNumpad() {
        LinearLayout llNumpad = mView.findViewById(R.id.llKeypad);
        if (llNumpad.getVisibility() != GONE) {
            llNumpad.setVisibility(GONE);
        }
    }

    /**
     * Resets the whole screen. Video is stopped, the timer is halted and its label reset, and both
     * slots are emptied. Each created fragment is told of the disconnect, the hold panel is
     * hidden, and the second-line listeners are removed.
     */
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClientConnector().stopVideo();
            videoStarted = false;
        }

        // Zeroing the start time also stops rescheduling if a tick is already running.
        // removeCallbacks drops any tick still queued.
        startFirstConnect = 0;
        tvConnectedTime.setText("00:00");
        firstLineHandler.removeCallbacks(firstLineTimer);
        // With both slots empty, the next setCallInfo claims the first slot. It then re-runs
        // initSecondLine, which restores the listeners onDisconnect removes below.
        currentLineInfos[FIRST_LINE] = null;
        currentLineInfos[SECOND_LINE] = null;

        if (outgoingCallFragment != null)
            outgoingCallFragment.onDisconnect();

        if (incomingCallFragment != null)
            incomingCallFragment.onDisconnect();

        if (callConnectedFragment != null)
            callConnectedFragment.onDisconnect();

        // Runs after the slots are cleared, so the pause control keeps whatever visibility it had.
        onHoldFirstLine(View.GONE);
        onDisconnect();
    }

    /**
     * Formats elapsed time as mm:ss, or hh:mm:ss once an hour has passed. It then posts itself
     * again one second later. Example: 3,725,600 ms elapsed gives 3726 s, 62 min, 1 h, 2 min and 6
     * s, shown as 01:02:06.
     */
    private Runnable firstLineTimer = new Runnable() {
        @Override
        public void run() {
            if (startFirstConnect > 0) {
                // Adding 500 before the integer division rounds to the nearest second rather than
                // truncating.
                long millis = System.currentTimeMillis() - startFirstConnect + 500;
                millis = millis / 1000;
                long hoursString, seconds = millis, minutes = seconds / 60;
                hoursString = minutes / 60;
                minutes = minutes - hoursString * 60;
                // Leaves the seconds past the last whole minute, the same as seconds modulo 60.
                seconds = seconds - (seconds / 60) * 60;

                secondsString = Long.toString(seconds);
                if (secondsString.length() < 2) {
                    secondsString = "0" + secondsString;
                }

                minutesString = Long.toString(minutes);
                if (minutesString.length() < 2) {
                    minutesString = "0" + minutesString;
                }

                text = minutesString + ":" + secondsString;

                // Hours appear only once positive; past 99 they simply show more digits.
                if (hoursString > 0) {
                    String hString = Long.toString(hoursString);
                    if (hString.length() < 2) {
                        hString = "0" + hString;
                    }
                    text = hString + ":" + text;
                }
                // A failing setText is swallowed, so the tick still reschedules below.
                try {
                    tvConnectedTime.setText(text);
                } catch (Exception e) {
                }

                // Keeps ticking until gotDisconnect zeroes the start time or resetTimers replaces
                // the pending tick.
                firstLineHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Maps the line's description text to a localized message and shows it as a centred long
     * toast. It then paints the grey end-of-call background. Calling equals on each literal means
     * a null or unknown description matches nothing, so no toast appears.
     */
    private void finishActivity(LineInfo lineInfo){
        String description = lineInfo.getDescription();
        Log.e(this.getClass().getSimpleName(), "finishActivity description=" + description);
        String message = "";

        if ("UnassignedNumber".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
        } else if ("NoAnswer".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.NoAnswer);
        } else if ("UserAbsent".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(description)) {
            message = ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
        }

        if (!message.isEmpty()) {
            final Toast toast = Toast.makeText(
                    ClientSingleton.getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // The show is posted to the main looper, so it runs on the main thread whichever
            // thread calls this.
            Handler handler = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
            handler.post(toast::show);
        }
        // Painted whether or not a message was shown.
        setBackgroundLayout();
    }

    /**
     * Forwards the flag to the outgoing or connected fragment, whichever currentFragment names;
     * the incoming fragment gets nothing. When a second line exists, its speaker icon is also
     * switched to match.
     */
    public void setSpeakerphoneOn(boolean on) {
        mHandler.post(() -> {
            if (currentFragment == OUTGOING_CALL_FRAGMENT)
                outgoingCallFragment.setSpeakerphoneOn(on);
            else if (currentFragment == CONNECTED_CALL_FRAGMENT)
                callConnectedFragment.setSpeakerphoneOn(on);

            if (currentLineInfos[SECOND_LINE] != null) {
                // The lookup is checked for null before the cast and image update.
                if (mView.findViewById(R.id.btSecondSpeaker) != null)
                    ((ImageView) mView.findViewById(R.id.btSecondSpeaker)).setImageBitmap(
                            ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                                    !on ? R.raw.ic_line_speaker : R.raw.ic_line_speaker_on, false));
            }
        });
    }

    /**
     * Only the connected fragment has a mute control here; other fragments ignore the call.
     */
    public void setMicrophoneMute(boolean on) {
        mHandler.post(() -> {
            if (currentFragment == CONNECTED_CALL_FRAGMENT)
                callConnectedFragment.setMicrophoneMute(on);
        });
    }

    /**
     * Shows the timer label and restarts the tick from the line's connection time, with the first
     * tick one second later. A start time of zero or less makes that tick do nothing, so the label
     * keeps its last text.
     */
    public void resetTimers(LineInfo lineInfo) {
        if (tvConnectedTime.getVisibility() == GONE)
            tvConnectedTime.setVisibility(VISIBLE);

        startFirstConnect = 0;
        startFirstConnect = lineInfo.getStartConnectionTime();
        // Removing before posting keeps repeated calls from running two ticks a second.
        firstLineHandler.removeCallbacks(firstLineTimer);
        firstLineHandler.postDelayed(firstLineTimer, 1000);
    }

    /**
     * Switches the main area to the double tile, with a conference title and a count built from
     * the number of contacts. For three contacts, the subtitle is "3 " followed by the suffix
     * string. The conference icon is set inside a post on the image view.
     */
    private void setConferenceCall(LineInfo lineInfo) {
        String title = ClientSingleton.getApplicationContext().getString(R.string.session_message6);
        String sub = lineInfo.getContacts().size() + " " + ClientSingleton.getApplicationContext().getString(R.string.session_message6_);

        mView.findViewById(R.id.llSingleTile).setVisibility(View.GONE);
        mView.findViewById(R.id.llDoubleTile).setVisibility(View.VISIBLE);

        mView.findViewById(R.id.llAvatar).setBackground(null);
        ((TextView) mView.findViewById(R.id.tvUserName)).setText(title);
        ((TextView) mView.findViewById(R.id.tvUserNumber)).setText(sub);
        ImageView view = mView.findViewById(R.id.ivAvatar);

        view.post(() -> {
            view.setImageBitmap(null);
            int size = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_size);
            view.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(R.raw.ic_call_conf_avatar, size));
        });
    }

    /**
     * Draws the passed line's name and avatar on the main tiles. If the first slot is empty, this
     * line claims it first; the background is painted and the second-line buttons are wired only
     * then. The avatar is loaded off the calling thread.
     */
    public void setCallInfo(final LineInfo lineInfo) {

        ContactInfo contactInfo = null;

        if (currentLineInfos[FIRST_LINE] == null) {
            currentLineInfos[FIRST_LINE] = lineInfo;
            setBackgroundLayout(lineInfo, backgroundLayout);
            initSecondLine();
        }

        // The first slot is never null here, because the block above fills it when empty.
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo currentLineInfos[FIRST_LINE]="
                + currentLineInfos[FIRST_LINE] + " state=" + currentLineInfos[FIRST_LINE].getState()
                + " lineInfo=" + lineInfo + " state=" + lineInfo.getState());

        // Any open keypad is hidden whenever the caller info is redrawn.
        LinearLayout llNumpad = mView.findViewById(R.id.llKeypad);
        if (llNumpad.getVisibility() != GONE) {
            llNumpad.setVisibility(GONE);
        }

        String name = null;
        // The line's own text comes first. The name falls back to contact text only when that text
        // is null or empty, or when toString throws.
        try { name = lineInfo.toString(); } catch (Exception nex) { }
        if (name == null || name.length() == 0) {
            try { // check for conference, try getting name of contacts
                // Contact-list text such as "[Ann, Bob]" has its first and last characters cut to
                // give "Ann, Bob". If getting the list fails, the connected number is used
                // instead.
                name = lineInfo.getContacts().toString();
                if (name.length() > 2)
                    name = name.substring(1,name.length()-1);
            } catch (Exception nex) { // no name retrieved, get caller id
                name = lineInfo.getConnectedNumber();
            }

            // Only the text "[]" matches, meaning the list printed as empty; the line's name is
            // used then.
            if (name.startsWith("[") && name.length() == 2)
                name = lineInfo.getName();
        }
        ((TextView) mView.findViewById(R.id.tvUserName)).setText(name);


        Iterator<ContactInfo> iterator;
        // Only the first contact drives the avatar; other contacts are ignored here.
        if (lineInfo.getContacts().iterator().hasNext()) {
            iterator = lineInfo.getContacts().iterator();
            contactInfo = iterator.next();
        }

        final ImageView view = mView.findViewById(R.id.ivAvatar);

        mView.findViewById(R.id.llSingleTile).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.llDoubleTile).setVisibility(View.GONE);

        // The avatar container and the image are given the same square size and a rounded
        // background, clearing any image left by an earlier line.
        int size = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_size);
        mView.findViewById(R.id.llAvatar).getLayoutParams().height = size;
        mView.findViewById(R.id.llAvatar).getLayoutParams().width = size;
        mView.findViewById(R.id.llAvatar).setBackground(null);
        mView.findViewById(R.id.llAvatar).setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), R.drawable.call_avatar_se_rounded));
        view.getLayoutParams().height = size;
        view.getLayoutParams().width = size;
        view.setImageBitmap(null);
        view.setBackground(null);
        view.setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), R.drawable.call_avatar_se_rounded));

        ((TextView) mView.findViewById(R.id.tvSingleUserName)).setText(name);


        // With a contact, the avatar replaces the text title. Without one, the text title stays
        // and no thread is started.
        if (contactInfo != null) {
            mView.findViewById(R.id.llAvatar).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.llTextTitle).setVisibility(View.GONE);
            final ContactInfo contactForAvatar = contactInfo;
            // File and bitmap work runs on a new thread. Only the final bitmap is handed back to
            // the view's thread.
            new Thread(() -> {
                Bitmap bitmap = null;
                int avatarSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_size);
                if (contactForAvatar.hasAvatar()) {
                    File imageFile = ClientSingleton.getClientConnector().getAvatar(contactForAvatar);
                    // The connector's avatar file must already exist on disk; otherwise the
                    // fallback icon below is used.
                    if (imageFile.exists()) {
                        bitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(imageFile, avatarSize, avatarSize);
                        if (bitmap != null) {
                            // A radius of half the size turns the square avatar into a circle.
                            int radius = avatarSize / 2;
                            try { bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, bitmap); } catch (Exception nex) { nex.printStackTrace(); }
                        }
                    }
                }

                // Fallback icon: the conference avatar if the first slot is in state 5 when this
                // thread runs, otherwise the generic avatar. It is rounded the same way.
                if (bitmap == null) {
                    LineInfo firstLine = currentLineInfos[FIRST_LINE];
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(firstLine != null && firstLine.getState() == 5
                                    ? R.raw.ic_call_conf_avatar : R.raw.ic_call_avatar, false);
                    int radius = avatarSize / 2;
                    try { bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, bitmap); } catch (Exception nex) { nex.printStackTrace(); }
                }
                final Bitmap finalBitmap = bitmap;
                // Posted to the view so the image is set on its UI thread; clearing first drops
                // the old bitmap.
                view.post(() -> {
                    view.setImageBitmap(null);
                    view.setImageBitmap(finalBitmap);
                });

            }).start();
        } else {
            // Without a contact, the text title and toolbar title take the avatar's place.
            mView.findViewById(R.id.llAvatar).setVisibility(View.GONE);
            mView.findViewById(R.id.llTextTitle).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.tollbarTitle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a contact avatar synchronously on the calling thread, using the button-sized
     * dimensions and a dimension-based corner radius. Any exception is logged and treated as no
     * bitmap. A missing or recycled bitmap shows the text title with the name and number made
     * invisible; otherwise the avatar is shown.
     */
    private void loadAvatar(final ContactInfo contactInfo, final ImageView view) {
        Bitmap bitmap = null;
        try {
            if (contactInfo.hasAvatar()) {
                int avatarSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ava_size);
                File avatarFile = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(avatarFile, avatarSize, avatarSize);
                if (bitmap != null) {
                    int radius = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_radius);
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, bitmap);
                }
            }
        }catch(Exception e){  ClientApplication.errorToLog(e); }

        if(bitmap == null || bitmap.isRecycled()) {
            mHandler.post(() -> {
                mView.findViewById(R.id.llAvatar).setVisibility(GONE);
                mView.findViewById(R.id.llTextTitle).setVisibility(VISIBLE);
                mView.findViewById(R.id.tollbarTitle).setVisibility(VISIBLE);
                mView.findViewById(R.id.tvUserName).setVisibility(INVISIBLE);
                mView.findViewById(R.id.tvUserNumber).setVisibility(INVISIBLE);
            });

        } else {
            final Bitmap finalBitmap = bitmap;
            mHandler.post(() -> {
                view.setBackground(null);
                view.setImageBitmap(finalBitmap);
                mView.findViewById(R.id.llAvatar).setVisibility(VISIBLE);
                mView.findViewById(R.id.llTextTitle).setVisibility(GONE);
                mView.findViewById(R.id.tollbarTitle).setVisibility(VISIBLE);
                mView.findViewById(R.id.tvUserName).setVisibility(VISIBLE);

            });
        }
    }

    /**
     * Hides the soft keyboard for the window that holds v; any failure is swallowed.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) ClientSingleton.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the first-line hold panel to the given visibility, skipping the call when it already
     * matches. The pause control is shown only while the first line is in state 4. An empty first
     * slot leaves the pause control untouched.
     */
    private void onHoldFirstLine(int visible) {
        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != visible)
            mView.findViewById(R.id.llFirstLineHold).setVisibility(visible);

        if (currentLineInfos[FIRST_LINE] != null) {
            if (currentLineInfos[FIRST_LINE].getState() == 4)
                mView.findViewById(R.id.llPause).setVisibility(View.VISIBLE);
            else mView.findViewById(R.id.llPause).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the second-line panel. Slot SECOND_LINE is filled only when empty, so a later line
     * does not replace it, yet the name and avatar below are taken from the passed line. A line
     * without a contact shows the line's own name instead.
     */
    private void gotSecondOutCall(LineInfo lineInfo) {
        if (currentLineInfos[SECOND_LINE] == null)
            currentLineInfos[SECOND_LINE] = lineInfo;

        // A second line in state 2 offers only pick-up; transfer and join are hidden and the label
        // says incoming.
        if (currentLineInfos[SECOND_LINE].getState() == 2) {
            if (mView.findViewById(R.id.llTransfer).getVisibility() != View.GONE)
                mView.findViewById(R.id.llTransfer).setVisibility(View.GONE);

            if (mView.findViewById(R.id.llJoin).getVisibility() != View.GONE)
                mView.findViewById(R.id.llJoin).setVisibility(View.GONE);

            if (mView.findViewById(R.id.llPickUp).getVisibility() != View.VISIBLE)
                mView.findViewById(R.id.llPickUp).setVisibility(View.VISIBLE);

            ((TextView) mView.findViewById(R.id.tvCallType)).setText(R.string.call_incoming);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall currentLineInfos[FIRST_LINE]="
                    + currentLineInfos[FIRST_LINE] + " state=" + currentLineInfos[FIRST_LINE].getState()
                    + " lineInfo=" + lineInfo + " state=" + lineInfo.getState());

            ((TextView) mView.findViewById(R.id.tvCallType)).setText(lineInfo.getState() == 3
                    ? R.string.call_connected : R.string.call_outgoing);
            if (mView.findViewById(R.id.llPickUp).getVisibility() != View.GONE)
                mView.findViewById(R.id.llPickUp).setVisibility(View.GONE);

            // Transfer is offered only when the first line is in state 4, has exactly one contact,
            // and the singleton does not approve that contact.
            if (currentLineInfos[FIRST_LINE].getState() == 4
                    && currentLineInfos[FIRST_LINE].getContacts().size() == 1
                    && !ClientSingleton.getClassSingleton().isContactApproved(
                           currentLineInfos[FIRST_LINE].getContacts().iterator().next()))
                mView.findViewById(R.id.llTransfer).setVisibility(View.VISIBLE);
            else mView.findViewById(R.id.llTransfer).setVisibility(View.GONE);

            // Join is offered only while the second line is in state 3 or 10.
            if (currentLineInfos[SECOND_LINE].getState() == 3
                    || currentLineInfos[SECOND_LINE].getState() == 10) {
                if (mView.findViewById(R.id.llJoin).getVisibility() != View.VISIBLE)
                    mView.findViewById(R.id.llJoin).setVisibility(View.VISIBLE);
            } else {
                if (mView.findViewById(R.id.llJoin).getVisibility() != View.GONE)
                    mView.findViewById(R.id.llJoin).setVisibility(View.GONE);
            }

            ((ImageButton) mView.findViewById(R.id.btHangUp)).setImageBitmap(
                    ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_second_hangup)
            );

            // Replaces the hang-up listener from initSecondLine with one that drops the second
            // line at once, without the 50 ms delay.
            mView.findViewById(R.id.llHangUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLineInfos[SECOND_LINE] != null)
                        ClientSingleton.getClientConnector().dropCall(currentLineInfos[SECOND_LINE]);
                }
            });
        }

        // Both second-line tiles use the passed line's first contact for avatar and name, or the
        // line's own text when it has no contact.
        if (lineInfo.getContacts().iterator().hasNext()) {
            ContactInfo contactInfo = lineInfo.getContacts().iterator().next();

            ((AvatarImageView) mView.findViewById(R.id.ivSecondAvatar)).setObjectInfo(contactInfo);
            ((AvatarImageView) mView.findViewById(R.id.ivSecondOnHoldAvatar)).setObjectInfo(contactInfo);
            ((TextView) mView.findViewById(R.id.tvSubscriberName)).setText(contactInfo.toString());
            ((TextView) mView.findViewById(R.id.tvSubscriberNameOnHold)).setText(contactInfo.toString());
        } else {
            ((TextView) mView.findViewById(R.id.tvSubscriberName)).setText(lineInfo.toString());
            ((TextView) mView.findViewById(R.id.tvSubscriberNameOnHold)).setText(lineInfo.toString());
        }
        ((ImageButton) mView.findViewById(R.id.btSecondSpeaker)).setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        !ClientSingleton.isSpeackerphoneOn() ? R.raw.ic_line_speaker : R.raw.ic_line_speaker_on,
                        false));
        // The panel is made visible only after all its content is set.
        mView.findViewById(R.id.llSecondLine).setVisibility(VISIBLE);
    }

    /**
     * Cоздание представления (View) для новой звонящей строки.
     */
    private void initSecondLine() {
        // Wires every second-line and hold button once per first line. Each action is posted 50 ms
        // later on the clicked view and reads the slots when it runs, not when clicked. This pause
        // button makes the first line active again.
        ImageButton btFirstHold = mView.findViewById(R.id.ivPause);
        btFirstHold.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_first_hold));
        btFirstHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[FIRST_LINE] != null) {
                    Log.d(getClass().getSimpleName(), "ivPause "
                            + "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] +
                            " state=" + currentLineInfos[FIRST_LINE].getState());
                    v.postDelayed(() -> ClientSingleton.getClientConnector().setActiveLine(currentLineInfos[FIRST_LINE]), 50L);
                }
            }
        });


        ((ImageButton) mView.findViewById(R.id.btPickUp)).setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        R.raw.ic_second_pick_up
                )
        );
        // Pick-up answers the second line.
        mView.findViewById(R.id.llPickUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getClass().getSimpleName(), "currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]
                        + " state=" + currentLineInfos[SECOND_LINE].getState());
                Log.d(getClass().getSimpleName(), "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE]
                        + " state=" + currentLineInfos[FIRST_LINE].getState());
                if (currentLineInfos[SECOND_LINE] != null)
                    v.postDelayed(() -> ClientSingleton.getClientConnector().answerCall(currentLineInfos[SECOND_LINE], false), 50L);
            }
        });

        ((ImageButton) mView.findViewById(R.id.btTransfer)).setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        R.raw.ic_second_trasfer
                )
        );
        // This transfer passes the second line first and the first line second; the on-hold
        // transfer below reverses the order.
        mView.findViewById(R.id.llTransfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[FIRST_LINE] != null)
                    v.postDelayed(() -> ClientSingleton.getClientConnector().transferCall(currentLineInfos[SECOND_LINE], currentLineInfos[FIRST_LINE]), 50L);
            }
        });

        ((ImageButton) mView.findViewById(R.id.btJoin)).setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        R.raw.ic_second_conf
                )
        );
        // Join passes the first line to the connector, while the on-hold join passes the second
        // line.
        mView.findViewById(R.id.llJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(() -> ClientSingleton.getClientConnector().joinToConference(currentLineInfos[FIRST_LINE]), 50L);
            }
        });

        ((ImageButton) mView.findViewById(R.id.btHangUp)).setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        R.raw.ic_second_hangup
                )
        );
        mView.findViewById(R.id.llHangUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[SECOND_LINE] != null)
                    v.postDelayed(() -> ClientSingleton.getClientConnector().dropCall(currentLineInfos[SECOND_LINE]), 50L);
            }
        });

        // On-hold transfer passes the first line first, then the second.
        ImageButton btTransOnHold = mView.findViewById(R.id.btTransferOnHold);
        btTransOnHold.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_second_trasfer));
        btTransOnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getClass().getSimpleName(), "currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]
                        + " state=" + currentLineInfos[SECOND_LINE].getState());
                Log.d(getClass().getSimpleName(), "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE]
                        + " state=" + currentLineInfos[FIRST_LINE].getState());

                if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[FIRST_LINE] != null)
                    v.postDelayed(() -> ClientSingleton.getClientConnector().transferCall(currentLineInfos[FIRST_LINE], currentLineInfos[SECOND_LINE]), 50L);
            }
        });

        ImageButton btConfOnHold = mView.findViewById(R.id.btJoinOnHold);
        btConfOnHold.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_second_conf));
        btConfOnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[FIRST_LINE] != null) {
                    v.postDelayed(() -> ClientSingleton.getClientConnector().joinToConference(currentLineInfos[SECOND_LINE]), 50L);
                }
            }
        });

        // On-hold hang-up drops the second line, just as the panel's own hang-up does.
        ImageButton btHangUpOnHold = mView.findViewById(R.id.btHangUpOnHold);
        btHangUpOnHold.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_second_hangup));
        btHangUpOnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[SECOND_LINE] != null) {
                    v.postDelayed(() -> ClientSingleton.getClientConnector().dropCall(currentLineInfos[SECOND_LINE]), 50L);
                }
            }
        });

        // On-hold pause makes the second line the active one.
        ImageView btPauseOnHold = mView.findViewById(R.id.ivPauseOnHold);
        btPauseOnHold.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_second_hold));
        btPauseOnHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLineInfos[SECOND_LINE] != null) {
                    v.postDelayed(() -> ClientSingleton.getClientConnector().setActiveLine(currentLineInfos[SECOND_LINE]), 50L);
                }
            }
        });


        // The icon starts from the current speaker state. A click sends a GOT_SPEAKER_CALL
        // notification keyed by the second line's hash.
        ImageButton ibSecondSpeaker = mView.findViewById(R.id.btSecondSpeaker);
        ibSecondSpeaker.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.isSpeackerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker, false));
        ibSecondSpeaker.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=btSecondSpeaker");
                CallNotificationHelper.setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfos[SECOND_LINE].hashCode());
            }
        });
    }

    /**
     * Only the back arrow sends GOT_HIDE_SCREEN with the first line; the log line runs for every
     * click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBackArrow) {
            ClientSingleton.getClassSingleton().getContext();
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfos[FIRST_LINE]);
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick clicked=ivBackArrow");
    }

    /**
     * Removes click listeners from the second-line and hold buttons, so taps after a disconnect do
     * nothing until initSecondLine wires them again.
     */
    private void onDisconnect() {
        mView.findViewById(R.id.ivPause).setOnClickListener(null);
        mView.findViewById(R.id.llTransfer).setOnClickListener(null);
        mView.findViewById(R.id.llJoin).setOnClickListener(null);
        mView.findViewById(R.id.llHangUp).setOnClickListener(null);
        mView.findViewById(R.id.llPickUp).setOnClickListener(null);

        mView.findViewById(R.id.btTransferOnHold).setOnClickListener(null);
        mView.findViewById(R.id.btHangUpOnHold).setOnClickListener(null);
        mView.findViewById(R.id.ivPauseOnHold).setOnClickListener(null);
        mView.findViewById(R.id.btSecondSpeaker).setOnClickListener(null);
    }
}
