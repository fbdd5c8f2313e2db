/*
 * Static helpers around the shared ClientSingleton handle analytics screen reporting, call
 * placement and a few pass-through utilities. setMainActivity registers the activity with the
 * singleton and creates the Google Analytics tracker once. setChildActivity reports screens only
 * after that tracker exists. makeCall either dials directly or, for audio calls to an external or
 * unknown party when several SIP trunks exist, posts a trunk-picker dialog to the UI thread.
 * Tapping a trunk in that dialog places the call on a background thread and dismisses the dialog.
 * The static fields ad, sTracker, sAnalytics and endCallActivityStarted are shared across all
 * calls.
 */
package smile.m1project;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.services.SipService;
import smile.android.api.util.viewers.animatedgif.AnimatedGifData;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MobileApplication {

    public static Hashtable<String, Object> parsel = new Hashtable<String , Object>();
    public static String TAG_LOG = "smile.client.SEND_LOG";
    private Hashtable<String, Drawable> types = new Hashtable<String, Drawable>();
    /**
     * Holds the trunk dialog most recently built by showCallMenu, so the radio button listeners
     * can dismiss it; it is set back to null once a trunk is chosen.
     */
    private static AlertDialog ad;
    /**
     * Written only through endCalledActivityStarted and read through isEndCallActivityStarted.
     */
    private static boolean endCallActivityStarted;
    public static final int VIDEOCALL_ACTIVITY = 10002;

    public static ArrayList<AnimatedGifData> emoticons = new ArrayList<AnimatedGifData>();
    public static int maxFileNameLen = 0;

    public static String APPLICATION_NAME = "Mobile One";


    /**
     * Returns the process-wide client singleton; showCallMenu uses it to reach app resources.
     */
    public static ClientSingleton getInstance() {
        return ClientSingleton.getClassSingleton();
    }

    private static Tracker sTracker;
    private static GoogleAnalytics sAnalytics;

    /**
     * Creates the analytics instance and the tracker lazily, so repeated calls reuse them. Dry-run
     * mode follows BuildConfig.DEBUG, which is false here, so hits are really sent. An exception
     * is printed and swallowed, leaving whatever fields were not yet set as null.
     */
    private static void initTracker() {
        try {
            if (sAnalytics == null) {
                sAnalytics = GoogleAnalytics.getInstance(ClientSingleton.getApplicationContext());
                sAnalytics.setDryRun(BuildConfig.DEBUG);
            }
            if (sTracker == null && sAnalytics != null) {
                sTracker = sAnalytics.newTracker(R.xml.app_tracker);
            }
            ClientSingleton.toLog(TAG_LOG, "initiate Tracker sAnalytics=" + sAnalytics + "\nTracker=" + sTracker);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the activity the singleton's context, then initialises tracking and sends a screen
     * view named after the activity's simple class name, for example "MainActivity".
     */
    public static void setMainActivity(MainActivity mainActivity) {
        ClientSingleton.getClassSingleton().setContext(mainActivity);
        initTracker();
        if (sAnalytics != null) {
            if (mainActivity != null) {
                sAnalytics.reportActivityStart(mainActivity);
                sTracker.setScreenName(mainActivity.getClass().getSimpleName());
                sTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                sAnalytics.reportActivityStop(mainActivity);
            }
        }
    }

    /**
     * Unlike setMainActivity, this does not call initTracker. It reports nothing until
     * setMainActivity has created sAnalytics.
     */
    public static void setChildActivity(Activity activity) {
        if (sAnalytics != null) {
            if (activity != null) {
                sAnalytics.reportActivityStart(activity);
                sTracker.setScreenName(activity.getClass().getSimpleName());
                sTracker.send(new HitBuilders.ScreenViewBuilder().build());

            } else {
                sAnalytics.reportActivityStop(activity);
            }
        }
    }


    /**
     * Video calls and calls to a non-external session skip the trunk menu. For example, an audio
     * call to an external session with two trunks replaces the number with the first party's
     * number, shows the picker and returns, so the call is placed later from the dialog. Otherwise
     * a non-null number is dialled directly, and a null number falls back to calling through the
     * session.
     */
    public static void makeCall(final Activity context, final String number, final SessionInfo sessionInfo, final boolean video) {
        String contactNumber = number;
        if (!video && (sessionInfo == null || sessionInfo.isExternal())) {
            final List<String> sipTrunks = ClientSingleton.getClientConnector().getSIPTrunks();
            // With zero or one trunk there is no choice to offer, so the call falls through to
            // direct dialling.
            if (sipTrunks.size() > 1) {
                if (sessionInfo != null) {
                    contactNumber = ((ContactInfo) sessionInfo.getParties().get(0)).getNumber();
                }
                showCallMenu(context, sipTrunks, ClientSingleton.getClientConnector().getDefaultSIPTrunk(), contactNumber);
                return;
            }
        }

        if (contactNumber != null) {
            makeCall(contactNumber, video);
        }
        else {

            ClientSingleton.getClientConnector().makeCall(sessionInfo, video);

        }
    }

    /**
     * Chooses the connector's video or audio dial method for a plain number.
     */
    public static void makeCall(String number, boolean video) {
        if (video) {
            ClientSingleton.getClientConnector().makeVideoCall(number);
        }

        else {
            ClientSingleton.getClientConnector().makeCall(number);
        }
    }


    /**
     * The dialog is built inside a Runnable on the main looper because views and dialogs must be
     * created on the UI thread, while makeCall may be called from any thread. Each trunk gets one
     * radio button whose tag holds the trunk name.
     */
    private static void showCallMenu(final Activity context, final List trunks, final String defaultSipTrunk, final String number) {
        Handler uiHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<AppCompatRadioButton> radioButons = new ArrayList<AppCompatRadioButton>();
                LinearLayout l = new LinearLayout(context);
                l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                l.setOrientation(LinearLayout.VERTICAL);
                RadioGroup radioGroup = new RadioGroup(context);
                radioGroup.setPadding(20, 7, 20, 7);
                l.addView(radioGroup);

                for (int i = 0; i < trunks.size(); i++) {
                    String s = (String) trunks.get(i);
                    Log.e("makeCall", "trunk=" + s);

                    LinearLayout chatItem = new LinearLayout(context);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    // Every row uses the same fixed height taken from the tab_layout_height
                    // dimension.
                    params.height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tab_layout_height);
                    chatItem.setLayoutParams(params);
                    final AppCompatRadioButton rb = new AppCompatRadioButton(context);
                    radioGroup.addView(rb);
                    rb.setLayoutParams(params);

                    chatItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // добавляем флаг
                    rb.setText(s);
                    rb.setTag(s);
                    // Giving each button its loop index as id keeps ids distinct inside the
                    // RadioGroup, which tracks the checked button by id.
                    rb.setId(i);

                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ad is static and is replaced by every new dialog, so a click dismisses
                            // the most recently built one. The call is placed on a new thread so
                            // the click handler returns at once.
                            if (ad != null) {
                                final String trunk = ((String) v.getTag());
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The built-in trunk is dialled with makeCall(number,
                                        // trunk); every other trunk goes through makeSIPCall.
                                        if (SipService.MOBILE_ONE_TRUNK.equals(trunk)) {
                                            ClientSingleton.toLog(TAG_LOG, "makeCall trunk=" + trunk);
                                            ClientSingleton.getClientConnector().makeCall(number, trunk);
                                        } else {
                                            ClientSingleton.toLog(TAG_LOG, "makeSIPCall trunk=" + trunk);
                                            ClientSingleton.getClientConnector().makeSIPCall(number, trunk);
                                        }
                                    }
                                });
                                t.start();

                                ad.dismiss();
                                ad = null;
                            }

                        }
                    });

                    radioGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClientSingleton.toLog(TAG_LOG, "radioGroup OnClickListener");
                        }
                    });


                    radioButons.add(rb);

                     // Preselects the connector's default trunk. If no trunk matches the default,
                     // no button starts checked.
                     if ( s.equals(defaultSipTrunk) ) {

                        rb.setChecked(true);
                    }
                }

                // Stored in the static field so the click listeners above can dismiss this dialog;
                // the title is the select_trunk string followed by the number.
                ad = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(context.getString(R.string.select_trunk) + " " + number)
                        .setView(l).create();

                // Touching outside closes the dialog without placing a call.
                ad.setCanceledOnTouchOutside(true);
                ad.show();
            }
        });
    }

    public static void endCalledActivityStarted(boolean b) {
        endCallActivityStarted = b;
    }

    public static boolean isEndCallActivityStarted(){
        return endCallActivityStarted;
    }

    public static void toLog(String tag, String msg ){
        ClientSingleton.toLog(tag, msg);
    }

    public static void showAlert(Context context, String mess, String title){
        ClientSingleton.showAlert(context, mess, title);
    }

    public static boolean isSpeackerphoneOn(){
      return  ClientSingleton.getClassSingleton().isSpeakerphoneOn();
    }

    public static void errorToLog(Exception e) {
        ClientApplication.errorToLog(e);
    }

    /**
     * States 0 and 5 map to chat_party_state_, while 1, 2 and any other value map to
     * chat_party_state; for example, state 3 falls to the default branch.
     */
    public static int getResourceStateString(int state) {
        switch (state) {
            case 0:
                return R.string.chat_party_state_;

            case 1:	 return R.string.chat_party_state;
            case 2:  return R.string.chat_party_state;
            case 5: return R.string.chat_party_state_;
            default: return R.string.chat_party_state;
        }

    }
}
