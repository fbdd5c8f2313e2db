/*
 * Builds and drives the button panel of a connected call. create inflates
 * call_big_connected_layout, picks each button's icon from the cached SVG bitmaps according to the
 * current mute, speaker, contact-approval and line state, and routes every click to onClick.
 * onClick dispatches on the view id to drop the call, toggle speaker or mute through
 * CallNotificationHelper, start video or transfer, open chat, add participants or show the numpad
 * through ActiveLineBase. setSpeakerphoneOn and setMicrophoneMute repaint icons on the main
 * thread, setConference trims the panel for multi-party lines, and onDisconnect detaches the
 * listeners. Calls that read mView (setConference, onDisconnect) require create to have run first.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.layouts.ActiveLineBase;
import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * The constructors only forward to LinearLayout; all state is set by create, and the inflated view
 * is returned to the caller rather than added to this layout.
 */
public class CallConnectedFragment extends LinearLayout implements View.OnClickListener {

    /**
     * Root of the inflated panel; it stays null until create runs, which the two repaint methods
     * check for.
     */
    private View mView;
    /**
     * The line every button acts on; setConference can replace it.
     */
    private LineInfo currentLineInfo;
    /**
     * Used only to show the numpad when the numpad button is tapped on a line whose state is not
     * 5.
     */
    private ActiveLineBase activeLineBase;

    public CallConnectedFragment(Context context) {
        super(context);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The line must have at least one contact: iterator().next() throws NoSuchElementException on
     * an empty set. The first contact decides the video or transfer icon and whether chat is
     * shown.
     */
    public View create(ActiveLineBase activeLineBase, LineInfo li) {
        this.activeLineBase = activeLineBase;
        this.currentLineInfo = li;
        ContactInfo contactInfo = li.getContacts().iterator().next();
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutResID = R.layout.call_big_connected_layout;

        // A null root with attachToRoot false returns the bare inflated tree; the caller decides
        // where it goes.
        mView = inflater.inflate(layoutResID, null, false);


        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        ImageButton imageButton;
        Bitmap bitmap;

        // Each button follows the same steps: clear the old bitmap, set a cached SVG bitmap that
        // reflects the current state, then attach this listener.
        imageButton = (ImageButton) mView.findViewById(R.id.btMute);
        imageButton.setImageBitmap(null);
        bitmap = imageCache.getSvgBitmap(ClientSingleton.isMicrophoneMute() ? R.raw.call_pbx_mute_on : R.raw.call_pbx_mute, false);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) mView.findViewById(R.id.btAddContact);
        imageButton.setImageBitmap(null);
        imageButton.setBackground(null);
        bitmap = imageCache.getSvgBitmap(R.raw.call_pbx_add_user, false);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) mView.findViewById(R.id.btRejectBig);
        imageButton.setImageBitmap(null);
        bitmap = imageCache.getSvgBitmap(R.raw.call_pbx_hang_up, false);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) mView.findViewById(R.id.btVideo);
        imageButton.setImageBitmap(null);
        // An approved contact gets the video icon and any other contact gets the transfer icon;
        // onClick repeats the same approval check to choose between starting video and opening
        // transfer.
        bitmap = ClientSingleton.getClassSingleton().isContactApproved(contactInfo)
                ? imageCache.getSvgBitmap(R.raw.call_pbx_video, false)
                : imageCache.getSvgBitmap(R.raw.call_pbx_transfer, false);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) mView.findViewById(R.id.btChat);
        imageButton.setImageBitmap(null);
        bitmap = imageCache.getSvgBitmap(R.raw.call_pbx_chat, false);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) mView.findViewById(R.id.btNumpad);
        imageButton.setImageBitmap(null);
        if (imageButton != null) {
            // In state 5 the numpad button shows the chat icon, and onClick then hides the call
            // screen instead of opening the numpad.
            bitmap = (currentLineInfo.getState() == 5) ?
                    imageCache.getSvgBitmap(R.raw.call_pbx_chat, false) :
                    imageCache.getSvgBitmap(R.raw.call_pbx_numpad, false);
            imageButton.setImageBitmap(bitmap);
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) mView.findViewById(R.id.btSpeaker);
        imageButton.setImageBitmap(null);
        bitmap = imageCache.getSvgBitmap(ClientSingleton.isSpeackerphoneOn() ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker, false);
        imageButton.setImageBitmap(bitmap);

        imageButton.setOnClickListener(this);

        // INVISIBLE keeps the chat slot's space in the row; setConference removes it entirely with
        // GONE.
        if (!ClientSingleton.getClassSingleton().isContactApproved(contactInfo)) {
            View v = mView.findViewById(R.id.llChat);
            v.setVisibility(View.INVISIBLE);
        }

        return mView;
    }

    /**
     * The repaint is posted to a Handler on the main looper, so it runs on the UI thread whichever
     * thread calls this; before create it does nothing.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (mView == null) return;
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> {
            ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
            Bitmap bitmap;
            ImageButton ib = (ImageButton) mView.findViewById(R.id.btSpeaker);
            bitmap = imageCache.getSvgBitmap(on ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker, false);
            ib.setImageBitmap(bitmap);
        });
    }

    /**
     * Same main-thread repaint as the speaker icon, with an extra null check on the mute button.
     */
    public void setMicrophoneMute(boolean on) {
        if (mView == null) return;
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> {
            ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
            Bitmap bitmap;
            ImageButton ib = (ImageButton) mView.findViewById(R.id.btMute);
            if (ib != null) {
                bitmap = imageCache.getSvgBitmap(on ? R.raw.call_pbx_mute_on : R.raw.call_pbx_mute, false);
                ib.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Needs create to have run. Example: with 4 contacts the add-contact button stays visible;
     * with 5 it is removed.
     */
    public void setConference(LineInfo li) {
        //hide video and chat button
        this.currentLineInfo = li;
        View v = mView.findViewById(R.id.llVideo);
        v.setVisibility(View.GONE);
        v = mView.findViewById(R.id.llChat);
        v.setVisibility(View.GONE);
        v = mView.findViewById(R.id.btAddContact);
        v.setVisibility(currentLineInfo.getContacts().size() <= 4 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick LineInfo()=" + currentLineInfo);
        // The label is used only in the closing log line; it stays "" when a branch does nothing.
        String clicked = "";
            PermissionRequestActivity c = ClientSingleton.getClassSingleton().getContext();
            ContactInfo contactInfo = null;
            // Any exception is swallowed, so contactInfo stays null on a line without contacts,
            // and the chat branch then does nothing.
            try {
                contactInfo = currentLineInfo.getContacts().iterator().next();
            } catch (Exception e) {
            }

            if (v.getId() == R.id.btSpeaker) {
                // Speaker and mute are not switched in this class; the request goes to
                // CallNotificationHelper with a state code and the line's hashCode.
                CallNotificationHelper.setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
                clicked = "btSpeaker";
            }
            else if (v.getId() == R.id.btRejectBig) {
                // A failing drop is only printed, so the click is still logged as btReject.
                try {
                    ClientSingleton.getClientConnector().dropCall(currentLineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clicked = "btReject";
            }
            else if (v.getId() == R.id.ivBackArrow) {
                ClientSingleton.getClassSingleton().getContext();
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfo);
                clicked = "ivBackArrow";
            }
            else if (v.getId() == R.id.btVideo) {

                // Unapproved contact: opens AddToConferenceActivity in non-conference mode
                // (transfer). Approved contact: after the video permission check it requests video
                // and turns the speakerphone on. If no activity is available, an approved contact
                // leaves clicked as "".
                if (!ClientSingleton.getClassSingleton().isContactApproved(contactInfo)) {
                    if (c != null) {
                        Intent videoIntent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                        videoIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                        videoIntent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                        // The result returns to activity c under request code 10198, the same code
                        // the add-contact branch uses.
                        c.startActivityForResult(videoIntent, 10198);
                    }
                    clicked = "btTransfer";
                }
                else if (c != null) {
                    if (c.checkVideoPermission(contactInfo)){
                        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                        ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
                    }
                    clicked = "btVideo";
                }

            }
            else if (v.getId() == R.id.btChat) {
                if (contactInfo != null) {

                    ClientSingleton.getClassSingleton().getContext(contactInfo.getUserID());
                    // Asks the sessions screen, through a broadcast, to switch to this contact,
                    // then reports GOT_CREATE_SESSION for the line.
                    Intent intent = new Intent(Constants.SWITCH_TO_SESSIONS);
                    intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
                    getContext().sendBroadcast(intent);
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
                }
                clicked = "btChat";
            }
            else if (v.getId() == R.id.btAddContact) {
                if (c != null) {
                    Intent videoIntent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                    videoIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                    // The same activity as transfer; the conference-mode flag set to true is what
                    // tells the two uses apart.
                    videoIntent.putExtra(Constants.IS_CONFERENCE_MODE, true);
                    c.startActivityForResult(videoIntent, 10198);
                    clicked = "btAddContact";
                }
            }
            else if (v.getId() == R.id.btNumpad) {
                // Matches the chat icon chosen in create for state 5: the tap hides the call
                // screen just like the back arrow and is logged under that name.
                if (currentLineInfo.getState() == 5) {
                    ClientSingleton.getClassSingleton().getContext();
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfo);
                    clicked = "ivBackArrow";
                } else {
                    activeLineBase.showNumpad();
                }
            }
            else if (v.getId() == R.id.btMute) {
                CallNotificationHelper.setNotificationState(CallConstants.GOT_MUTING_CALL, currentLineInfo.hashCode());
                clicked = "btMute";
            }

        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=" + clicked);
    }


    /**
     * Detaches the seven panel buttons so taps after the call ends reach no handler; mView must
     * already exist.
     */
    public void onDisconnect() {
        mView.findViewById(R.id.btMute).setOnClickListener(null);
        mView.findViewById(R.id.btSpeaker).setOnClickListener(null);
        mView.findViewById(R.id.btNumpad).setOnClickListener(null);
        mView.findViewById(R.id.btAddContact).setOnClickListener(null);
        mView.findViewById(R.id.btVideo).setOnClickListener(null);
        mView.findViewById(R.id.btRejectBig).setOnClickListener(null);
        mView.findViewById(R.id.btChat).setOnClickListener(null);
    }

}
