/*
 * Drives a push-to-talk panel inside the chat screen: it fades the panel in and out, creates sound
 * players on a background thread while the panel is shown, and turns presses and releases on the
 * circle button into push-call requests and drops. Call progress is shown by three button
 * backgrounds (idle, dialing, connected) and a seconds counter that runs only while connected.
 * Touch handling, delayed handlers and the outside callbacks pushConnected and pushDisconnected
 * share the static ClientSingleton.IS_PUSH_CALL flag and the lineName field. The constructor must
 * run after the activity's layout holds the referenced views, and timeHandler exists only once the
 * posted initTimer block has run.
 */
package smile.m1project.sessions.chat.walkietalkie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.util.soundplayer.MediaPlayers;
import smile.m1project.util.soundplayer.SoundPoolPlayer;

/**
 * Holds all panel, sound and call-button state for one ChatActivity; none of the public methods
 * take a lock except around mMediaPlayers.
 */
public class Walkietalkie {

    /**
     * Modes passed to setCircleButtonBackground: idle, dialing and connected, in that order.
     */
    public final static int M1_BACKGROUND = 0;
    public final static int YELOW_BACKGROUND = 1;
    public final static int RED_BACKGROUND = 2;
    /**
     * Bottom edge used when the panel is laid out after each fade; stays 0 until setScreenHeight
     * is called.
     */
    private int screenHeight = 0;

    /**
     * Message code of the one-second timer tick, used both to send and to cancel ticks.
     */
    private int UPDATE_RECORD_TIME = 2;
    private int PRESSED_HANDLER = 3;
    private Handler pressedHandler = new Handler();

    private Handler timeHandler;


    /**
     * Non-zero only while connected; the tick handler counts only when this is above 0.
     */
    private long startConnect = 0L;
    /**
     * Elapsed connected seconds, incremented once per tick and reset to 0 on each connect.
     */
    private long recordTimer = 0L;

    private ChatActivity context;
    private ViewGroup mainScreen;
    private ViewGroup llWalkietalkie;
    private ViewGroup llWalkietalkieLayout;
    private TextView tvConnectedTimeRadio;
    private View tvCircleButton;

    private int height = 0;

    private int BEEP_SOUND = 0;
    private int PTT_SOUND = 0;
    private MediaPlayers mMediaPlayers;
    private SoundPoolPlayer mSoundPool;

    private final int INIT_SOUNDPOOL = 0;
    private final int PLAY_DIAL = 1;
    private final int STOP_DIAL = 2;
    private final int PLAY_ROGER = 3;
    private final int RELEASE_SOUNDPOOL = 4;
    /**
     * Non-null while a push line is connected; written only by pushConnected and pushDisconnected
     * and read by switchON to choose between starting and dropping a call.
     */
    private String lineName = null;

    /**
     * Also read by the background thread in showPanel, which keeps newly created players only
     * while this is still true.
     */
    private boolean isWalkieTalkieShown;

    public Walkietalkie(ChatActivity context) {
        this.context = context;

        height = this.context.getResources().getDimensionPixelSize(R.dimen.audeorecorder_height);
        mainScreen = (ViewGroup) this.context.findViewById(R.id.mainScreen);
        llWalkietalkie = (ViewGroup) this.context.findViewById(R.id.llWalkietalkie);
        // Inflated without attaching so it can be added explicitly once, before the container is
        // hidden.
        llWalkietalkieLayout = (ViewGroup) this.context.getLayoutInflater().inflate(R.layout.chat_walkietalkie, llWalkietalkie, false);
        llWalkietalkie.addView(llWalkietalkieLayout);
        llWalkietalkie.setVisibility(View.GONE);
        isWalkieTalkieShown = false;

        tvConnectedTimeRadio = (TextView) this.context.findViewById(R.id.tvConnectedTimeRadio);
        // textView55 and tvConnectedTimeRadio take turns: the label shows while idle, the timer
        // while connected.
        this.context.findViewById(R.id.textView55).setVisibility(View.VISIBLE);
        tvConnectedTimeRadio.setVisibility(View.GONE);
        tvCircleButton = this.context.findViewById(R.id.tvCircleButton);
        tvCircleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onTouchEvt(view, event);
            }
        });


        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ((ImageView) this.context.findViewById(R.id.ivMicrophone)).setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_microphon_big_white));

        initTimer();

    }

    /**
     * Should be set before the panel is shown, since the fade listeners lay the panel out down to
     * this value.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public boolean isWalkieTalkieShown() {
        return isWalkieTalkieShown;
    }

    /**
     * Clearing the flag first makes the toggle below always take the show branch.
     */
    public void walkietalkieUp() {
        isWalkieTalkieShown = false;
        walkietalkieUpDown();
    }

    public void walkietalkieDown() {
        if (isWalkieTalkieShown) {
            hidePanel();
        }
    }

    /**
     * Toggles the panel; the idle label is restored first so a reopened panel never starts on a
     * stale timer.
     */
    public void walkietalkieUpDown() {
        MobileApplication.toLog(this.toString(), "isWalkieTalkieShown=" + isWalkieTalkieShown);

        if (this.context.findViewById(R.id.textView55).getVisibility() == View.GONE) {
            this.context.findViewById(R.id.textView55).setVisibility(View.VISIBLE);
            this.context.findViewById(R.id.tvConnectedTimeRadio).setVisibility(View.GONE);
        }
        if (!isWalkieTalkieShown) {
            showPanel();
            this.context.closeSoftKey();
        } else {
            hidePanel();
        }
    }

    /**
     * The flag is set before the thread starts so the thread's check sees the panel as shown.
     */
    public void showPanel() {
        isWalkieTalkieShown = true;

        // Players are built off the UI thread; under the lock they are kept only if the panel is
        // still shown and none exist, otherwise they are released, so a hidePanel that ran
        // meanwhile wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayers players = new MediaPlayers(context);
                synchronized (Walkietalkie.this) {
                    if (isWalkieTalkieShown && mMediaPlayers == null) {
                        mMediaPlayers = players;
                        players = null;
                    }
                }
                if (players != null) players.release();
            }
        }).start();

        // The panel is faded in first and only then laid out below mainScreen and made visible.
        llWalkietalkie.animate().setDuration(300).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llWalkietalkie.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llWalkietalkie.setVisibility(View.VISIBLE);

            }
        });
    }

    public void hidePanel() {
        isWalkieTalkieShown = false;


        // Same lock as the creating thread, so players are released exactly once whichever side
        // gets there first.
        synchronized (this) {
            if (mMediaPlayers != null) {
                mMediaPlayers.release();
                mMediaPlayers = null;
            }
        }

        llWalkietalkie.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llWalkietalkie.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llWalkietalkie.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }
        });
    }


    /**
     * True while the finger is off the button; switchON checks it so a retry that fires after
     * release starts nothing.
     */
    private boolean actionUP = true;
    /**
     * mHandlerDown holds the delayed auto-drop from switchON, mHandlerUp the three-second reset
     * after release; both are cleared whenever the connection state changes.
     */
    private Handler mHandlerDown = new Handler();
    private Handler mHandlerUp = new Handler();

    /**
     * Returns true for the two button ids so the view keeps receiving the gesture, including the
     * later ACTION_UP; other actions such as moves are consumed without effect.
     */
    private boolean onTouchEvt(View v, MotionEvent m) {
        if (v.getId() == this.context.findViewById(R.id.ivMicrophone).getId() || v.getId() == tvCircleButton.getId()) {

            final int mEvent = m.getActionMasked();
            switch (mEvent) {
                // Release stops retry polling, drops the call and cancels any pending auto-drop;
                // the idle reset runs 3000 ms later unless a connect or disconnect callback clears
                // mHandlerUp first.
                case MotionEvent.ACTION_UP:
                    actionUP = true;
                    pressedHandler.removeCallbacks(pressedRunnable);
                    LineActions.dropPushCall();

                    mHandlerDown.removeCallbacksAndMessages(null);

                    mHandlerUp.postDelayed(new Runnable() {
                        @Override
                        public void run() {


                            Log.e(this.toString(), "PUSH_CALL_DISCONNECTED MotionEvent.ACTION_UP ClientSingleton.IS_PUSH_CALL=" + ClientSingleton.IS_PUSH_CALL + " lineName=" + lineName);

                            setCircleButtonBackground(M1_BACKGROUND);
                            ClientSingleton.IS_PUSH_CALL = false;
                        }
                    }, 3000);


                    break;
                case MotionEvent.ACTION_DOWN:

                    actionUP = false;

                    Log.e(this.toString(), "MotionEvent.ACTION_DOWN=" + ClientSingleton.IS_PUSH_CALL + " actionUP=" + actionUP);

                    // while a push call is still active, retry until it ends
                    if (!ClientSingleton.IS_PUSH_CALL) {
                        // No call in progress, so the press starts one at once.
                        switchON();
                    } else pressedHandler.postDelayed(pressedRunnable, 500);

                    break;
            }
        } else {
            Log.e(this.toString(), "onTouch dif id");
            return false;
        }
        return true;
    }

    /**
     * Starts a push call when no line is connected, or schedules a drop when one already is.
     */
    private void switchON() {
        if (actionUP) return;
        try {
            Log.e(this.toString(), "MotionEvent.ACTION_DOWN lineName =" + lineName + " actionUP=" + actionUP);
            // Example: no line yet, so IS_PUSH_CALL becomes true, the session's push call is
            // requested and the button turns yellow while dialing; pending delayed actions are
            // cancelled so they cannot reset this state.
            if (lineName == null) {
                ClientSingleton.IS_PUSH_CALL = true;
                ClientSingleton.getClientConnector().makePushCall(this.context.getSessionInfo());
                setCircleButtonBackground(YELOW_BACKGROUND);

                mHandlerDown.removeCallbacksAndMessages(null);
                mHandlerUp.removeCallbacksAndMessages(null);

            } else
                mHandlerDown.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lineName != null) {
                            Log.e(this.toString(), "switchON MotionEvent.ACTION_UP ClientSingleton.IS_PUSH_CALL=" + ClientSingleton.IS_PUSH_CALL);

                            LineActions.dropPushCall();

                            setCircleButtonBackground(M1_BACKGROUND);
                            ClientSingleton.IS_PUSH_CALL = false;
                        }
                    }
                }, 2000);

        } catch (Exception e) {

        }
    }

    /**
     * Polls every 500 ms while a push call is active; e.g. a press at 0 ms with the flag true
     * checks at 500, 1000 and so on, and the first check that finds it false calls switchON.
     */
    private Runnable pressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (ClientSingleton.IS_PUSH_CALL) {
                pressedHandler.postDelayed(pressedRunnable, 500);
            } else {
                pressedHandler.removeCallbacks(pressedRunnable);

                switchON();
            }
        }
    };


    /**
     * runOnUiThread makes the handler run on the main looper; each handled message reschedules
     * itself one second later, so once started the ticks continue until UPDATE_RECORD_TIME
     * messages are removed.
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
                            try {
                                // Shows recordTimer formatted by the activity; formatting errors
                                // are ignored so the tick chain keeps going.
                                tvConnectedTimeRadio.setText(context.setTimeString(recordTimer));
                            } catch (Exception e) {}
                        }
                        if (timeHandler != null)
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                    }
                };
            }
        });
    }

    /**
     * Releases players, stops retry polling and timer ticks, and marks the call as not connected.
     */
    public void onExit() {
        isWalkieTalkieShown = false;
        synchronized (this) {
            if (mMediaPlayers != null) {
                mMediaPlayers.release();
                mMediaPlayers = null;
            }
        }
        pressedHandler.removeCallbacks(pressedRunnable);
        timeHandler.removeMessages(UPDATE_RECORD_TIME);
        startConnect = 0L;
    }

    /**
     * Cancels the auto-drop and idle reset so they cannot overwrite the connected state, then
     * switches to red and starts the timer.
     */
    public void pushConnected(String pushPubliciD) {

        lineName = pushPubliciD;

        mHandlerDown.removeCallbacksAndMessages(null);
        mHandlerUp.removeCallbacksAndMessages(null);

        setCircleButtonBackground(RED_BACKGROUND);
    }

    /**
     * Clearing lineName makes the next press start a new call instead of scheduling a drop.
     */
    public void pushDisconnected(String pushPubliciD) {

        lineName = null;
        mHandlerDown.removeCallbacksAndMessages(null);
        mHandlerUp.removeCallbacksAndMessages(null);

        setCircleButtonBackground(M1_BACKGROUND);
    }

    /**
     * Sets the button background for one of the three modes and updates the label, timer and
     * sounds to match.
     */
    private void setCircleButtonBackground(final int i) {
        MobileApplication.toLog(this.toString(), "setCircleButtonBackground mode=" + i);

        Log.e(this.toString(), "setCircleButtonBackground mode=" + i);

        Drawable d;

        switch (i) {
            // Idle: the roger tone and background change are delayed 200 ms, while the timer stops
            // right away.
            case M1_BACKGROUND:
                d = this.context.getResources().getDrawable(R.drawable.walkietalkie_m1);
                this.context.findViewById(R.id.textView55).setVisibility(View.VISIBLE);
                this.context.findViewById(R.id.tvConnectedTimeRadio).setVisibility(View.GONE);

                // new Handler() binds to the calling thread's looper, so this must be called from
                // a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayers != null) mMediaPlayers.playRoger();
                        // setBackground needs API 16 or higher; older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT > 15)
                            tvCircleButton.setBackground(d);
                        else tvCircleButton.setBackgroundDrawable(d);
                    }
                }, 200);


                startConnect = 0;
                timeHandler.removeMessages(UPDATE_RECORD_TIME);
                break;
            // Dialing: the dial tone plays only if players exist, which is only while the panel is
            // shown.
            case YELOW_BACKGROUND:
                d = this.context.getResources().getDrawable(R.drawable.walkietalkie_yelow);
                if (Build.VERSION.SDK_INT > 15)
                    tvCircleButton.setBackground(d);
                else tvCircleButton.setBackgroundDrawable(d);
                Log.e(this.toString(), "setCircleButtonBackground mMediaPlayers 1=" + mMediaPlayers);

                if (mMediaPlayers != null) {
                    Log.e(this.toString(), "setCircleButtonBackground mMediaPlayers 2=" + mMediaPlayers);
                    mMediaPlayers.playDial();
                }

                break;
            // Connected: resets the display to "00:00" and the counter to 0, and stops the dial
            // tone.
            case RED_BACKGROUND:
                d = this.context.getResources().getDrawable(R.drawable.walkietalkie_red);

                ((TextView) this.context.findViewById(R.id.tvConnectedTimeRadio)).setText("00:00");
                this.context.findViewById(R.id.textView55).setVisibility(View.GONE);
                this.context.findViewById(R.id.tvConnectedTimeRadio).setVisibility(View.VISIBLE);
                startConnect = SystemClock.elapsedRealtime();

                recordTimer = 0;

                if (mMediaPlayers != null) {
                    mMediaPlayers.stopDial();
                }

                // play the confirmation tone through the speaker, restoring its previous state afterwards
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The speakerphone is switched on only for the tone and back off
                                // only if this code turned it on.
                                boolean isTurnSpeaker = false;
                                if (!MobileApplication.getInstance().isSpeakerphoneOn()) {
                                    MobileApplication.getInstance().setSpeakerphoneOn(true);
                                    isTurnSpeaker = true;
                                }
                                ClientSingleton.getClientConnector().playTone("Confirmation");
                                if (isTurnSpeaker) {
                                    MobileApplication.getInstance().setSpeakerphoneOn(false);
                                }
                            }
                        }
                ).start();


                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT > 15)
                            tvCircleButton.setBackground(d);
                        else tvCircleButton.setBackgroundDrawable(d);
                    }
                });


                // Starts the ticks; e.g. after three ticks recordTimer is 3 and the display shows
                // setTimeString(3).
                timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                break;
        }

    }
}
