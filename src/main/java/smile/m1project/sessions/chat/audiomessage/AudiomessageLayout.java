/*
 * Drives the chat's record-and-send voice panel. Showing the panel starts a MessageRecorder and a
 * once-per-second elapsed-time counter. Dragging the panel's microphone button to the left stops
 * the recording and sends it, and tapping the red microphone stops it and deletes it.
 * messageRecorder and startConnect are the shared state: once the recorder is null, later send or
 * exit calls only reset the button and hide the panel. Sending runs on a thread pool, with an
 * AudioFileTransferListener registered on the session first.
 */
package smile.m1project.sessions.chat.audiomessage;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import smile.android.api.audio.MessageRecorder;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

public class AudiomessageLayout implements View.OnTouchListener {

    private MessageRecorder messageRecorder = null;
    private ViewGroup llAudiomessageLayout, llAudiomessage, mainScreen;
    ChatActivity context;
    /**
     * Bottom edge used when laying the panel out below mainScreen, both before it slides in and
     * after it slides out; it stays 0 until setScreenHeight is called.
     */
    private int screenHeight = 0;
    private long startConnect = 0;
    private long recordTimer = 0;
    private int UPDATE_RECORD_TIME = 2;
    private Handler timeHandler;
    private TextView tvConnectedTime;
    private boolean isAudiomessageShown;
    private ImageView microphone;
    private float initialX;
    private float initialTouchX;
    private float startX;

    public AudiomessageLayout(ChatActivity _context) {
        context = _context;
        mainScreen = _context.findViewById(R.id.mainScreen);
        llAudiomessage = _context.findViewById(R.id.llAudiomessage);
        llAudiomessageLayout = (ViewGroup) _context.getLayoutInflater().inflate(R.layout.chat_player_layout, llAudiomessage,false);
        llAudiomessage.addView(llAudiomessageLayout);
        llAudiomessageLayout.setVisibility(View.GONE);
        isAudiomessageShown = false;

        tvConnectedTime = _context.findViewById(R.id.tvTimer);
        ImageCache mImageCache = MobileApplication.getInstance().getImageCache();

        ImageView ivMicrophone = llAudiomessageLayout.findViewById(R.id.ivMicrophone);
        ivMicrophone.setImageBitmap(mImageCache.getSvgBitmap(R.raw.ic_microphon_red));
        ivMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExit();
            }
        });

        microphone = llAudiomessageLayout.findViewById(R.id.ibMicrophone);
        microphone.setImageBitmap(mImageCache.getSvgBitmap(R.raw.ic_microphon));
        microphone.setOnTouchListener(this);
        startX = microphone.getX();
        initTimer();
    }

    public void setScreenHeight(int screenHeight){
        this.screenHeight = screenHeight;
    }

    public boolean isAudiomessageShown() {
        return isAudiomessageShown;
    }

    private void startRecord() {
        // The guard stops a second show during a running recording from replacing the recorder;
        // the current millisecond time makes each filename distinct.
        if (messageRecorder == null) {
            String filename = "rec-" + String.valueOf(System.currentTimeMillis());
            messageRecorder = new MessageRecorder(filename);
            startConnect = SystemClock.elapsedRealtime();
            recordTimer = 0;
            // Starts the self-rescheduling timer loop built in initTimer, so timeHandler must
            // already exist.
            timeHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
            messageRecorder.start();
        }
    }

    private void sendAudioFile(){
        microphone.setX(startX);
        if (messageRecorder != null) {
            String audioPath = messageRecorder.stop();
            messageRecorder = null;
            startConnect = 0;
            // Stops the timer loop, since each handled message would otherwise queue the next one.
            timeHandler.removeMessages(UPDATE_RECORD_TIME);
            // An empty path from stop() means there is nothing to send, so the panel is only
            // hidden.
            if (audioPath.length() > 0) {
                final File file = new File(audioPath);
                if (!file.exists()) {
                    audiomessageDown();
                    return;
                }

                // The send runs off the UI thread, and the listener is registered before
                // sendVoiceMessage so it is in place when the transfer begins.
                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        SessionInfo sessionInfo = context.getSessionInfo();
                        sessionInfo.addFileTransferListener(new AudioFileTransferListener(this, sessionInfo));
                        ClientSingleton.getClientConnector().sendVoiceMessage(file, sessionInfo);
                    } catch (Exception e) {
                        Intent alert = new Intent(Constants.ALERT_MESSAGE);
                        alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                        context.sendBroadcast(alert);
                        ClientApplication.errorToLog(e);
                    }
                });
            }
        }
        // Reached whether or not anything was sent; only the missing-file branch hides the panel
        // itself and returns early.
        audiomessageDown();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getActionMasked();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                initialX = microphone.getX();
                initialTouchX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset from the touch-down point makes the button follow the finger. For
                // example, touching down at rawX 500 and moving to 470 gives moveX -30, which
                // shifts the button 30 px left and passes the threshold below.
                int moveX = (int) (event.getRawX() - initialTouchX);
                microphone.setX(initialX + moveX);
                // Dragged more than 20 px left of the touch-down point, the button sends the
                // recording; smaller moves only drag it.
                if (event.getRawX() - initialTouchX < -20) {
                    // Called again for every later move past the threshold; by then
                    // messageRecorder is null, so those calls only snap the button back to startX.
                    sendAudioFile();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the following MOVE events coming to
        // this listener.
        return true;
    }

    private void initTimer() {
        // The Handler is created on the UI thread, so its messages, which update tvConnectedTime,
        // are handled there.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // Each tick reschedules itself whether or not a recording is running, so
                        // this check is what limits counting to an active recording.
                        if (startConnect > 0) {
                            recordTimer++;
                            if (messageRecorder != null)
                                try {
                                    tvConnectedTime.setText(context.setTimeString(recordTimer));
                                } catch (Exception e1) {
                                }
                        }
                        if (timeHandler != null)
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                    }
                };
            }
        });
    }

    public void audiomessageUp() {
        // Clearing the flag first makes audiomessageUpDown take its show branch, so this always
        // shows the panel and starts recording, or keeps the existing recorder.
        isAudiomessageShown = false;
        audiomessageUpDown();
    }

    private void audiomessageDown() {
        if (isAudiomessageShown) {
            hideAudiomessage();
        }
    }

    private void hideAudiomessage() {
        // Cleared before the animation runs, so a second audiomessageDown during the slide-out
        // does not start another hide.
        isAudiomessageShown = false;
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAudiomessageShown = false;
                // After the slide-out, the panel is put back below mainScreen, down to
                // screenHeight, which is the same place it starts from when shown.
                llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llAudiomessageLayout.setVisibility(View.GONE);
            }
        });
        llAudiomessageLayout.startAnimation(bottomDown);
    }

    public void audiomessageUpDown() {
        // Toggles the panel: it closes the keyboard, lays the panel out below mainScreen, slides
        // it up and starts recording, or hides the panel if it is already shown.
        if (!isAudiomessageShown) {
            context.closeSoftKey();
            llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
            llAudiomessageLayout.setVisibility(View.VISIBLE);
            Animation top_up = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            llAudiomessageLayout.startAnimation(top_up);
            isAudiomessageShown = true;
            startRecord();
        } else {
            hideAudiomessage();
        }
    }

    public void onExit(){
        microphone.setX(startX);
        if (messageRecorder != null) {
            // Exiting discards the recording, and the file is deleted on a new thread, away from
            // the UI thread.
            final String audioPath = messageRecorder.stop();
            messageRecorder = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File file = new File(audioPath);
                    if (file.exists())
                        file.delete();
                }
            }).start();
        }
        startConnect = 0;
        timeHandler.removeMessages(UPDATE_RECORD_TIME);
        audiomessageDown();
    }
}
