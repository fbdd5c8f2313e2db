/*
 * Shows a full-screen end-of-call page with a cause text, a background picture and a two-digit
 * countdown that closes the activity when it runs out. onCreate reads uid, name and number from
 * the intent, and init fills the views and starts a one-second Handler timer. After init, onCreate
 * lengthens the countdown and shows a chat button when ChatActivity is not in front. The chat
 * button broadcasts OPEN_SESSION for the contact's session or opens an SMS draft, then finishes
 * the activity after 100 ms.
 */
package smile.m1project.audio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

public class EndCallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are cause codes for init. Anything other than NORMAL_CLEARING or NO_ANSWER, such as
     * USER_BUSY, gets the busy text and picture.
     */
    private final int NORMAL_CLEARING = 0;
    private final int NO_ANSWER = 1;
    private final int USER_BUSY = 2;
    /**
     * Seconds left on the countdown; firstLineTimer decrements it, and onCreate may raise it to 7.
     */
    private int wait_time = 3;
    private String origNumber;
    private String number;
    private String uid;
    /**
     * The Handler is created while the activity is constructed on the main thread, so timer ticks
     * run there and can touch views directly.
     */
    private Handler firstLineHandler = new Handler();
    private String TAG = "EndCallActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_call_layout);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent i = getIntent();
        Log.e(TAG, "intent = " + i.getExtras());
        String name = "";
        if (i.hasExtra("uid"))
            uid = i.getStringExtra("uid");
        if (i.hasExtra("name"))
            name = i.getStringExtra("name");
        number = "";
        if (i.hasExtra("number"))
            number = i.getStringExtra("number");
        // getStringExtra can return null even when the key exists, so a null number is reset to
        // "".
        if (number == null)
            number = "";
        // origNumber keeps the number before it may be swapped for the external_call label, and
        // the SMS fallback uses it.
        origNumber = number;
        i.getStringExtra("cause");
        // init is given NO_ANSWER here, so the no-answer text and picture are shown and wait_time
        // stays 3 until the check below.
        init(NO_ANSWER);
        ((TextView) findViewById(R.id.tvUserName)).setText(name);
        // When the number equals the name, the number line shows the external_call string instead
        // of repeating the name.
        if (number.equals(name))
            number = getString(R.string.external_call);
        ((TextView) findViewById(R.id.tvUserNumber)).setText(number);
        // Outside ChatActivity the chat button is shown and the countdown is set to 7. This runs
        // after init, so the label is set again here to read "07".
        if (Foreground.currentResumedActivity == null || (!(Foreground.currentResumedActivity instanceof ChatActivity))) {
            findViewById(R.id.llChatButton).setVisibility(View.VISIBLE);
            wait_time = 7;
            ((TextView) findViewById(R.id.tvConnectedTime)).setText("0" + wait_time);
        }
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void init(int cause) {
        // Busy is the default text, and only NORMAL_CLEARING resets wait_time to 3.
        String causeText = getString(R.string.endcall_busy);
        if (cause == NORMAL_CLEARING) {
            causeText = getString(R.string.endcall_ended);
            wait_time = 3;
        } else if (cause == NO_ANSWER)
            causeText = getString(R.string.endcall_noanswer);
        // The label is "0" plus the count, so 3 shows "03"; it stays two digits only while
        // wait_time is 9 or below.
        String conectedTime = "0" + wait_time;
        ((TextView) findViewById(R.id.tvConnectedTime)).setText(conectedTime);
        ((TextView) findViewById(R.id.tvCallCause)).setText(causeText);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        Bitmap b = imageCache.getSvgBitmap(R.raw.endcall_chat_white, false);
        ((ImageView) findViewById(R.id.ivChatButton)).setImageBitmap(b);
        findViewById(R.id.ivChatButton).setOnClickListener(this);
        b = imageCache.getSvgBitmap(R.raw.nav_back, false);
        ((ImageView) findViewById(R.id.btBackpress)).setImageBitmap(b);
        findViewById(R.id.btBackpress).setOnClickListener(this);
        String tryAgainText = getString(R.string.endcall_tryagain);
        if (cause == NORMAL_CLEARING)
            tryAgainText = getString(R.string.endcall_callagain);
        ((TextView) findViewById(R.id.tvChatText)).setText(getString(R.string.endcall_chat));
        try {
            Bitmap image = null;

            // The picture follows the same cause rule as the text. If loading or setting it fails,
            // the error is ignored and llBackground keeps whatever the layout gave it.
            if (cause == NORMAL_CLEARING)
                image = imageCache.getImage(R.drawable.callend);
            else if (cause == NO_ANSWER)
                image = imageCache.getImage(R.drawable.noanswer);
            else
                image = imageCache.getImage(R.drawable.busyscreen);

            BitmapDrawable bd = new BitmapDrawable(MobileApplication.getInstance().getResources(), image);
            // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                findViewById(R.id.llBackground).setBackground(bd);
            } else {
                findViewById(R.id.llBackground).setBackgroundDrawable(bd);
            }
        } catch (Exception e) {
        }
        // The first tick comes one second after init, after onCreate may have raised wait_time to
        // 7, so that tick shows 06.
        firstLineHandler.postDelayed(firstLineTimer, 1000);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the started state to MobileApplication; onStop clears it before calling the
        // superclass.
        MobileApplication.endCalledActivityStarted(true);
    }

    @Override
    public void onStop() {
        MobileApplication.endCalledActivityStarted(false);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.finish();
        // Removing the callback stops a pending tick from calling finish again.
        firstLineHandler.removeCallbacks(firstLineTimer);
    }

    private Runnable firstLineTimer = new Runnable() {

        @Override
        public void run() {
            // Starting from 3, the ticks show 02, 01 and 00, and the fourth tick, at -1, finishes
            // the activity. Starting from 7, the activity finishes on the eighth tick, about eight
            // seconds after init.
            wait_time--;
            if (wait_time < 0) {
                firstLineHandler.removeCallbacks(firstLineTimer);
                finish();
            } else {
                String timeText = "0" + wait_time;
                ((TextView) findViewById(R.id.tvConnectedTime)).setText(timeText);
                firstLineHandler.postDelayed(firstLineTimer, 1000);
            }
        }
    };

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.btBackpress:
                super.finish();
                firstLineHandler.removeCallbacks(firstLineTimer);
                break;
            case R.id.ivChatButton:
                // With a uid, the contact's session is opened through an in-app broadcast. A null
                // contact sends nothing, and a failure while getting the session is logged.
                if (uid != null && uid.length() > 0) {
                    ContactInfo contactInfo = ClientSingleton.getClientConnector().getContactInfo(uid);
                    if (contactInfo != null)
                        try {
                            SessionInfo session = ClientSingleton.getClientConnector().getSession(contactInfo);
                            Intent intent = new Intent(Constants.OPEN_SESSION);
                            intent.setPackage(getPackageName());
                            intent.putExtra("sessionId", session.getSessionId());
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                } else {
                    try {
                        // The SMS draft goes to origNumber rather than the shown label, which may
                        // be the external_call text.
                        Uri uri = Uri.parse("smsto:" + origNumber);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } catch (Exception e) {
                    }
                }
                // Whichever branch ran, the activity finishes 100 ms later through a Handler on
                // the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
        }
    }

}
