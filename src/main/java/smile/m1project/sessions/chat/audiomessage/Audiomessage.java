/*
 * Drives a slide-up chat panel for recording a voice message by pressing and holding a circular
 * timer view. Pressing down starts a MessageRecorder or resumes a paused one, and lifting the
 * finger pauses it. Two main-thread Handlers loop while startConnect is positive: one ticks each
 * second to advance the elapsed count and timer ring, the other polls amplitude every 200 ms. The
 * send button stops the recorder and sends its file to the ChatActivity session. The close button
 * stops it and deletes the file. Both hide the panel; audiomessageUpDown toggles the panel, and
 * onExit stops the loops.
 */
package smile.m1project.sessions.chat.audiomessage;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import smile.android.api.audio.MessageRecorder;
import smile.android.api.client.SendRequest;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.util.CircleRoadProgress;

public class Audiomessage implements View.OnTouchListener, View.OnClickListener {

    private ChatActivity context;

    /**
     * null means no recording exists; when non-null the recording may be running or paused.
     */
    private MessageRecorder messageRecorder= null;

    private ViewGroup mainScreen;
    private ViewGroup llAudiomessage;// root
    private ViewGroup llAudioRecord;// parent
    private ViewGroup llAudiomessageLayout;// audiomessage

    private TextView tvConnectedTime;
    private CircleRoadProgress circleTimerProgress;
    private CircleRoadProgress circleAmplitudeProgress;

    /**
     * Bottom edge used when positioning the panel; stays 0 until setScreenHeight is called, so the
     * caller must set it before the panel is shown.
     */
    private int screenHeight = 0;

    /**
     * elapsedRealtime at which recording started; 0 means stopped, and both handler loops only do
     * work while it is positive.
     */
    private long startConnect = 0;
    /**
     * Counts one-second timer ticks since recording started and feeds the time text and timer
     * ring.
     */
    private long recordTimer = 0;
    /**
     * elapsedRealtime at the most recent pause, used when recording resumes.
     */
    private long deltaStopRecord = 0;

    private boolean isAudiomessageShown;

    /**
     * Message codes: removing them from a handler's queue stops that handler's self-rescheduling
     * loop.
     */
    private int UPDATE_RECORD_TIME = 2;
    private int UPDATE_AMPLITUDE = 3;
    private Handler amplitudeHandler;
    private Handler timeHandler;

    public Audiomessage(ChatActivity context) {
        this.context = context;
        mainScreen = (ViewGroup) context.findViewById(R.id.mainScreen);
        llAudiomessage = (ViewGroup) context.findViewById(R.id.llAudiomessage);
        llAudioRecord = (ViewGroup) context.findViewById(R.id.llAudioRecord);

        // Inflated with llAudioRecord only for layout params and not attached to it, then added to
        // llAudiomessage and hidden until shown.
        llAudiomessageLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_audiomessage, llAudioRecord, false);
        llAudiomessage.addView(llAudiomessageLayout);
        llAudiomessageLayout.setVisibility(View.GONE);
        isAudiomessageShown = false;

        tvConnectedTime = (TextView) context.findViewById(R.id.tvConnectedTime);
        circleTimerProgress = (CircleRoadProgress) context.findViewById(R.id.circleTimerProgress);
        circleAmplitudeProgress = (CircleRoadProgress) context.findViewById(R.id.circleAmplitudeProgress);
        // Only the timer ring takes touches; pressing and holding it is what records.
        circleTimerProgress.setOnTouchListener(this);

        ImageCache ic = MobileApplication.getInstance().getImageCache();
        ImageButton ibAccept = (ImageButton) context.findViewById(R.id.ibSendAudioRecord);
        ibAccept.setOnClickListener(this);
        ibAccept.setImageBitmap(ic.getSvgBitmap(R.raw.ic_send_white));
        ImageButton btnClose = (ImageButton) context.findViewById(R.id.ibCloseAudioRecord);
        btnClose.setImageBitmap(ic.getSvgBitmap(R.raw.ic_close_white));
        btnClose.setOnClickListener(this);

        initTimer();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Discards the current recording: resets both rings, stops the recorder and its loops, deletes
     * the file on a background thread, then hides the panel.
     */
    public void closeRecordMessage() {

        circleAmplitudeProgress.changePercentage(0);
        circleTimerProgress.changePercentage(0);

        if (messageRecorder != null) {
            final String filePath = messageRecorder.stop();
            messageRecorder = null;

            startConnect = 0;

            // Each loop reschedules itself only when it runs, so dropping the queued message ends
            // it.
            timeHandler.removeMessages(UPDATE_RECORD_TIME);
            amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                }
            });
            thread.start();
        }
        audiomessageDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ibCloseAudioRecord: {
                closeRecordMessage();
                break;
            }

            case R.id.ibSendAudioRecord: {

                // With no recorder there is nothing to send, and the panel is just reset and
                // hidden.
                if (messageRecorder != null) {
                    String filePath = messageRecorder.stop();
                    messageRecorder = null;

                    startConnect = 0;

                    timeHandler.removeMessages(UPDATE_RECORD_TIME);
                    amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);

                    // An empty path or a missing file sends nothing.
                    if (filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists())
                            SendRequest.sendFile(context, file, context.getSessionInfo(), false);
                    }
                }
                circleAmplitudeProgress.changePercentage(0);
                circleTimerProgress.changePercentage(0);
                audiomessageDown();
                break;
            }

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.circleTimerProgress: {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // First press of a session: a new recorder under a file name of "rec-"
                        // plus the current milliseconds.
                        if (messageRecorder == null) {// start record

                            String audiofile = "rec-" + String.valueOf(System.currentTimeMillis());

                            messageRecorder = new MessageRecorder(audiofile);
                            // startConnect is set before the first messages are sent, so the first
                            // run of each handler already sees it as positive.
                            startConnect = SystemClock.elapsedRealtime();
                            deltaStopRecord = 0;
                            recordTimer = 0;
                            timeHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
                            amplitudeHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                            messageRecorder.start();

                        } else {  // continue record
                            // A later press resumes the paused recorder and restarts both loops,
                            // with the timer's first tick one second later.
                            circleAmplitudeProgress.changePercentage(0);
                            messageRecorder.setPause(false);
                            startConnect = startConnect - (SystemClock.elapsedRealtime() - deltaStopRecord);
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                            amplitudeHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    // ACTION_CANCEL is handled like lifting the finger, so a gesture taken over by
                    // a parent view also pauses recording.
                    case MotionEvent.ACTION_UP: {// pause record
                        if (messageRecorder != null) {
                            messageRecorder.setPause(true);
                            circleAmplitudeProgress.changePercentage(0);
                            deltaStopRecord = SystemClock.elapsedRealtime();
                        }
                        // Removing the messages freezes the timer and amplitude rings while
                        // paused.
                        timeHandler.removeMessages(UPDATE_RECORD_TIME);
                        amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
                        break;
                    }
                }
                break;
            }
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * runOnUiThread binds both Handlers to the main looper; when called from the UI thread it runs
     * at once, so the handlers exist before any touch arrives.
     */
    private void initTimer() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            recordTimer++;
                            if (messageRecorder != null) {
                                int seconds = context.getSeconds(recordTimer);
                                // Maps the value from getSeconds onto a 60-step ring: 30 gives 50,
                                // and 59 gives 98 through integer division.
                                int percentage = seconds * 100 / 60;
                                if(seconds==0 && recordTimer>2)
                                    percentage = 0;// double zero => 0
                                circleTimerProgress.changePercentage(percentage);
                                // A failure while formatting the time is swallowed so that it
                                // cannot stop the loop.
                                try {
                                    String audioRecordTime = context.setTimeString(recordTimer);
                                    tvConnectedTime.setText(audioRecordTime);
                                } catch (Exception ex) {
                                }
                            }
                        }

                        // Reschedules every second regardless of state; only removeMessages stops
                        // it.
                        if (timeHandler != null)
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                    }
                };
            }
        });

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amplitudeHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            if (messageRecorder != null) {
                                // Scales amplitude against 10000 and adds 2: an amplitude of 5000
                                // gives 52, silence gives 2, and 10000 gives 102.
                                int percentage = (int) ((messageRecorder.getAmplitude() / 10000.0) * 100) + 2;
                                circleAmplitudeProgress.changePercentage(0);
                                circleAmplitudeProgress.changePercentage(percentage);
                            }
                        }

                        // Polls every 200 ms, so the amplitude ring updates five times a second.
                        if (amplitudeHandler != null)
                            amplitudeHandler.sendEmptyMessageDelayed(UPDATE_AMPLITUDE, 200);
                    }
                };
            }
        });
    }

    /**
     * Clearing the flag first makes the toggle always take its show branch.
     */
    public void audiomessageUp() {

        isAudiomessageShown = false;

        audiomessageUpDown();

    }

    /**
     * Hides only when the panel is showing, so the hide animation does not replay on a hidden
     * panel.
     */
    private void audiomessageDown() {

        if (isAudiomessageShown) {
            hideAudiomessage();
        }

    }

    /**
     * The flag is cleared at the start, so a toggle during the exit animation takes the show
     * branch.
     */
    private void hideAudiomessage() {

        isAudiomessageShown = false;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAudiomessageShown = false;
                // After sliding down, the panel is moved below mainScreen and made GONE so it
                // takes no space.
                llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llAudiomessageLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llAudiomessageLayout.startAnimation(anim);

    }

    public void audiomessageUpDown() {
        if (!isAudiomessageShown) {
            context.closeSoftKey();
            // The panel is laid out from mainScreen's bottom to screenHeight before the bottom_up
            // animation slides it into view; the soft keyboard is closed first.
            llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
            llAudiomessageLayout.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            llAudiomessageLayout.startAnimation(anim);
            isAudiomessageShown = true;
        } else {
            hideAudiomessage();
        }
    }

    /**
     * Stops both loops and marks recording stopped but leaves messageRecorder untouched.
     */
    public  void onExit(){
        timeHandler.removeMessages(UPDATE_RECORD_TIME);
        amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
        startConnect = 0;
    }
}
