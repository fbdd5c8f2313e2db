/*
 * Starts audio and video calls and SMS sends through the client connector. When there is more than
 * one phone number or trunk to choose from, it asks the user with dialogs built in code. Calls to
 * users or phone contacts go straight to the connector. Other contacts and bare numbers pass
 * through number choice, then trunk choice, and end in makeCall with a number and a trunk. SMS
 * paths take SIP trunks filtered by domain and either send at once, show a trunk dialog, or open
 * an SMS app. The two static dialog fields are shared by every dialog of their kind, and each
 * dialog is built on the context's main looper.
 */
package smile.android.api.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.ContactInfo.Detail;
import smile.cti.client.SessionInfo;

public class AudioCaller {

    private static String TAG_LOG = "AudioCaller";
    /**
     * Holds the most recently created number-choice dialog, shared by makeCustomCall and the
     * session overload of sendSMS. Each build overwrites it, and its row and Close handlers
     * dismiss whatever dialog it refers to at the moment of the click.
     */
    private static AlertDialog adPhones;
    /**
     * Cleared when the call trunk dialog is built, set by its checkbox and read when a trunk is
     * tapped there.
     */
    private static boolean isSaveTrunk = false;

    /**
     * Holds the most recently created trunk-choice dialog, shared by both showTrunkMenuForSms
     * overloads and showTrunkMenuForCall. A new trunk dialog replaces the reference, so handlers
     * of an older dialog would act on the newer one.
     */
    private static AlertDialog adTrunks;

    /**
     * Calls a known contact through the connector without choosing a trunk, then records the
     * contact-call tracker event.
     */
    public static void makeCall(ContactInfo cInfo) {

        ClientSingleton.toLog(TAG_LOG, "makeCall contactInfo=" + cInfo);

        ClientSingleton.getClientConnector().makeCall(cInfo);

        // The event is sent right after the connector call returns; the result of the call is not
        // checked.
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "call_to_authorized");
    }

    /**
     * Calls a bare number with no trunk and records the same tracker event as the trunk overload.
     */
    public static void makeCall(final String number) {

        ClientSingleton.toLog(TAG_LOG, "makeCall number=" + number);

        ClientSingleton.getClientConnector().makeCall(number);

        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "call_to_not_authorized");

    }

    /**
     * Calls a number over a named trunk. Every trunk dialog and the saved-trunk path end here, so
     * it runs on pool threads as well as on the caller's thread.
     */
    private static void makeCall(final String number, final String trunk) {

        ClientSingleton.toLog(TAG_LOG, "makeCall number=" + number + " trunk=" + trunk);

        ClientSingleton.getClientConnector().makeCall(number, trunk);

        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "call_to_not_authorized");

    }

    /**
     * Picks between a direct contact call and number-then-trunk selection. The log line reads
     * status, state and flags from contactInfo, so the argument must not be null.
     */
    public static void makeAudioCall(final Activity context, ContactInfo contactInfo) {

        ClientSingleton.toLog(TAG_LOG, "makeAudioCall contactInfo=" + contactInfo
                + " contactInfo.getStatus()=" + contactInfo.getStatus()
                + " contactInfo.getState()=" + contactInfo.getState()
                + " contactInfo.isPhone()=" + contactInfo.isPhone()
                + " contactInfo.isUser()=" + contactInfo.isUser());

        // Users and phone contacts need no number or trunk choice. Any other contact goes to
        // makeCustomCall, which reads its phone details.
        if (contactInfo.isUser() || contactInfo.isPhone()) {
            makeCall(contactInfo);
        } else {
            makeCustomCall(context, contactInfo);
        }
    }

    /**
     * Routes a bare number through the full overload with no session and without forcing a trunk
     * call, so a number that matches a contact becomes a contact call.
     */
    public static void makeAudioCall(final Activity context, final String number) {
        makeAudioCall(context, null, number, false);
    }

    /**
     * Resolves the number to a contact, falling back to the only party of a one-party session. It
     * then hands a found contact to the contact overload. When no contact is found, or when
     * isMakeDirect is set, it looks up trunks for the number and shows the trunk step or a
     * warning.
     */
    public static void makeAudioCall(final Activity context, SessionInfo sessionInfo, final String number, boolean isMakeDirect) {

        ContactInfo contactInfo = null;

        // getContactByNumber calls number.equals, so a null number throws once a contact is
        // compared. The exception is printed and the lookup counts as no match.
        try {
            contactInfo = getContactByNumber(number);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The session fallback applies only when there is exactly one party. With two or more
        // parties there is no single contact to pick, so contactInfo stays null.
        if (contactInfo == null && sessionInfo != null && sessionInfo.getParties().size() == 1) {
            contactInfo = sessionInfo.getParties().get(0);
        }

        ClientSingleton.toLog(TAG_LOG, "makeAudioCall contactInfo = " + contactInfo + " isMakeDirect = " + isMakeDirect);

        // isMakeDirect skips the contact path even when a contact was found, so the call always
        // goes over a trunk. The found contact is still passed on to showTrunkMenuForCall.
        if (contactInfo != null && !isMakeDirect) {
            makeAudioCall(context, contactInfo);
            return;
        }

        // getPBXTrunks takes a list, so the single number is wrapped. For example, number "200"
        // with connector trunks ["t1","t2"] gives ["t1","t2"] and then the trunk step.
        List<String> numbers = new ArrayList<String>();
        numbers.add(number);

        List<String> trunks = getPBXTrunks(numbers);

        ClientSingleton.toLog(TAG_LOG, "makeAudioCall trunks = " + trunks);

        // An empty trunk list places no call; the user only sees the trunk-unavailable alert
        // titled Warning.
        if (!trunks.isEmpty()) {
            showTrunkMenuForCall(context, contactInfo, trunks, number);
        } else {
            ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "Warning");
        }
    }

    /**
     * Video calls go straight to the connector, with no trunk choice, no log line and no tracker
     * event.
     */
    public static void makeVideoCall(Activity context, ContactInfo cInfo) {

        ClientSingleton.getClientConnector().makeVideoCall(cInfo);

    }

    /**
     * Collects the distinct, non-empty phone detail values in detail order, falling back to the
     * contact's primary number when none remain. With one number it goes to trunk selection. With
     * several it shows a number dialog, and a tap on a row fetches trunks for that number and
     * continues to the trunk step.
     */
    public static void makeCustomCall(final Activity context, final ContactInfo contactInfo) {

        final List<String> numbers = new ArrayList<String>();

        Iterator<Detail> it = contactInfo.getPhoneDetails().iterator();
        while (it.hasNext()) {
            ContactInfo.Detail detail = it.next();

            String label = detail.getLabel();

            // Label and value are read only for this log line; the label plays no part in which
            // numbers are kept.
            ClientSingleton.toLog(TAG_LOG, "makeCustomCall label = " + label + " detail.getValue().toString()=" + detail.getValue().toString());

            String number = detail.getValue().toString();

            // Duplicates are dropped by exact string match: "100" listed under two labels appears
            // once, while "100" and "+100" are kept as two rows.
            if (!number.isEmpty() && !numbers.contains(number)) {
                numbers.add(detail.getValue().toString());
            }
        }

        // The fallback adds the primary number whatever its value, so the list has at least one
        // entry and the size check below never sees zero.
        if (numbers.isEmpty()) {
            numbers.add(contactInfo.getNumber());
        }

        ClientSingleton.toLog(TAG_LOG, "makeCustomCall numbers = " + numbers);

        // One number needs no choice: its trunks are fetched and the trunk step is entered on the
        // calling thread.
        if (numbers.size() == 1) {

            List<String> trunks = getPBXTrunks(numbers);

            ClientSingleton.toLog(TAG_LOG, "makeCustomCall trunks = " + trunks);

            // The trunk step either calls at once, uses a saved trunk, or posts its own dialog to
            // the main looper.
            if (!trunks.isEmpty()) {
                showTrunkMenuForCall(context, contactInfo, trunks, numbers.get(0).toString());
            } else {
                ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "Warning");
            }
        } else {

            // The dialog is built inside a post to the context's main looper, so this method may
            // be entered off the UI thread.
            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {


                    int sdkVer = Build.VERSION.SDK_INT;

                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Builds one bordered, centered row per number; the loop index becomes the
                    // row's view id.
                    for (int i = 0; i < numbers.size(); i++) {

                        final String number = numbers.get(i).toString();
                        LinearLayout linearLayoutContainer = new LinearLayout(context);

                        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                        param.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

                        linearLayoutContainer.setMinimumHeight(ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.sip_height));

                        TextView textView = new TextView(context);
                        // The row is added to the vertical layout before its params are set; the
                        // params still apply, because setLayoutParams updates the view in place.
                        layout.addView(textView);
                        textView.setLayoutParams(param);
                        linearLayoutContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setText(number);
                        // The number is kept as the view tag, and the click handler reads it back
                        // from there instead of the captured local.
                        textView.setTag(number);
                        textView.setLines(2);
                        textView.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                        textView.setId(i);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

                        // setBackground exists only from API 16, so older devices use
                        // setBackgroundDrawable for the same border.
                        if (Build.VERSION.SDK_INT < 16) {
                            textView.setBackgroundDrawable(gradientDrawable);
                        } else {
                            textView.setBackground(gradientDrawable);
                        }

                        textView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Ignores a tap when no number dialog has been stored, because the
                                // handler dismisses through the field.
                                if (adPhones != null) {

                                    String phoneNumber = (String) view.getTag();

                                    // Trunks are fetched for the tapped number alone, straight
                                    // from the connector rather than through getPBXTrunks.
                                    List<String> trunks = ClientSingleton.getClientConnector().getTrunks(phoneNumber);

                                    ClientSingleton.toLog(TAG_LOG, "makeCustomCall 2 trunks = " + trunks + " number=" + phoneNumber);

                                    if (!trunks.isEmpty()) {
                                        // The number dialog is dismissed before the trunk picker
                                        // opens, as in the no-trunk branch.
                                        adPhones.dismiss();
                                        // An error from the trunk step is printed and logged
                                        // instead of escaping the click handler. The number dialog
                                        // is already dismissed at that point.
                                        try {
                                            showTrunkMenuForCall(context, contactInfo, trunks, phoneNumber);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ClientSingleton.errorToLog(e);
                                        }
                                    } else {
                                        adPhones.dismiss();
                                        // With no trunk for the chosen number, the user sees the
                                        // same alert as in the single-number path.
                                        ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "Warning");
                                    }
                                }
                            }
                        });
                    }

                    TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    buttonParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    buttonParams.gravity = Gravity.END;

                    LinearLayout buttonRow = new LinearLayout(context);
                    TableRow.LayoutParams buttonRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    buttonRow.setLayoutParams(buttonRowParams);
                    buttonRow.setGravity(Gravity.END);

                    // The Close button sits alone in a right-aligned row below the number rows. It
                    // only dismisses the dialog and places no call.
                    Button buttonAccept = new Button(context);
                    buttonRow.addView(buttonAccept);
                    layout.addView(buttonRow);

                    buttonAccept.setText(R.string.close);
                    buttonAccept.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                    buttonAccept.setTextSize(14);

                    if (sdkVer < 16) {
                        buttonAccept.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
                    } else {
                        buttonAccept.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));
                    }

                    buttonAccept.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adPhones.dismiss();
                        }
                    });

                    // The dialog is stored in adPhones before show(), so the row handlers, which
                    // run later, can dismiss it. A touch outside the dialog cancels it, the same
                    // as Close.
                    AlertDialog.Builder saveDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

                    saveDialog.setTitle(R.string.action_call_action);

                    saveDialog.setView(layout);

                    adPhones = saveDialog.create();

                    adPhones.setCanceledOnTouchOutside(true);

                    adPhones.show();
                }
            });
        }
    }

    /**
     * Sends an SMS to one number over the trunks from getTrunksForIT. A null number or an empty
     * trunk list returns with nothing sent and nothing shown to the user.
     */
    public static void sendSMS(Context context, final String number, final String sms) {

        if (number == null) {
            return;
        }

        // Only trunks on the fixed domain kept by getTrunksForIT are offered here, not the
        // per-number trunks used for calls.
        List<String> trunks = getTrunksForIT();

        if (!trunks.isEmpty()) {
            showTrunkMenuForSms(context, trunks, number, sms);
        }
    }

    /**
     * With exactly one trunk the SMS is sent at once on the calling thread over that trunk.
     * Otherwise a trunk dialog is posted to the main looper, and the send runs on the thread pool
     * after a tap. Rows cast each list entry to String, so the entries must be Strings for the
     * dialog to build.
     */
    static void showTrunkMenuForSms(final Context context, final List trunks, final String number, final String sms) {

        // A single trunk needs no dialog, so adTrunks is neither created nor changed on this path.
        if (trunks.size() == 1) {

            ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + number + " sms=" + sms + " trunks.get(0).toString()=" + trunks.get(0).toString());
            ClientSingleton.getClientConnector().sendSMS(number, sms, trunks.get(0).toString());

            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");

        } else {

            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {


                    int sdkVer = Build.VERSION.SDK_INT;

                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Builds one row per trunk, tagged with the trunk name that the click handler
                    // sends on.
                    for (int i = 0; i < trunks.size(); i++) {

                        final String trunk = (String) trunks.get(i);
                        LinearLayout linearLayoutContainer = new LinearLayout(context);

                        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                        param.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

                        linearLayoutContainer.setMinimumHeight(ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height));

                        TextView textView = new TextView(context);
                        layout.addView(textView);
                        textView.setLayoutParams(param);
                        linearLayoutContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setLines(2);
                        textView.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                        textView.setText(trunk);
                        textView.setTag(trunk);
                        textView.setId(i);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

                        if (Build.VERSION.SDK_INT < 16) {
                            textView.setBackgroundDrawable(gradientDrawable);
                        } else {
                            textView.setBackground(gradientDrawable);
                        }

                        textView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Ignores a tap when no trunk dialog has been stored, because the
                                // handler dismisses through the field.
                                if (adTrunks != null) {

                                    String trunk = (String) view.getTag();
                                    // The send and the tracker event run on the pool, while the
                                    // dialog is dismissed at once on the UI thread without waiting
                                    // for the send.
                                    ThreadPoolManager.getInstance().execute(() -> {
                                        ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + number + " trunk=" + trunk + " sms=" + sms);
                                        ClientSingleton.getClientConnector().sendSMS(number, sms, trunk);

                                        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");

                                    });

                                    adTrunks.dismiss();
                                }
                            }
                        });
                    }

                    TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    buttonParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    buttonParams.gravity = Gravity.END;

                    LinearLayout buttonRow = new LinearLayout(context);
                    TableRow.LayoutParams buttonRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    buttonRow.setLayoutParams(buttonRowParams);
                    buttonRow.setGravity(Gravity.END);

                    Button buttonAccept = new Button(context);
                    buttonRow.addView(buttonAccept);
                    layout.addView(buttonRow);
                    buttonAccept.setText(R.string.close);
                    buttonAccept.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                    buttonAccept.setTextSize(14);

                    if (sdkVer < 16) {
                        buttonAccept.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
                    } else {
                        buttonAccept.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));
                    }

                    buttonAccept.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adTrunks.dismiss();
                        }
                    });

                    // The SMS trunk dialog uses the send-message title, which tells it apart from
                    // the call trunk dialog that shares the same field.
                    AlertDialog.Builder saveDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

                    saveDialog.setTitle(R.string.send_sms_message);

                    saveDialog.setView(layout);

                    adTrunks = saveDialog.create();

                    adTrunks.setCanceledOnTouchOutside(true);

                    adTrunks.show();


                }
            });
        }
    }

    /**
     * Sends an SMS for a session. It uses the given number, or, when the number is null, the
     * distinct non-empty phone details of the first party, falling back to that party's primary
     * number. One number goes to trunk selection, or to an SMS app when there are no trunks.
     * Several numbers get a chooser dialog. The session must have at least one party, since get(0)
     * is read first.
     */
    public static void sendSMS(final Context context, final SessionInfo sessionInfo, final String number, final String sms) {

        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        final List<String> numbers = new ArrayList<String>();

        // A supplied number replaces the party's details entirely, even when the party has several
        // numbers.
        if (number != null) {
            numbers.add(number);
        } else {

            Iterator<Detail> it = contactInfo.getPhoneDetails().iterator();
            while (it.hasNext()) {
                ContactInfo.Detail detail = it.next();

                String label = detail.getLabel();

                ClientSingleton.toLog(TAG_LOG, "makeCustomCall label = " + label + " detail.getValue().toString()=" + detail.getValue().toString());

                String detailNumber = detail.getValue().toString();

                if (!detailNumber.isEmpty() && !numbers.contains(detailNumber)) {
                    numbers.add(detail.getValue().toString());
                }
            }
        }

        // The fallback adds the primary number whatever its value, so the size check below sees at
        // least one entry.
        if (numbers.isEmpty()) {
            numbers.add(contactInfo.getNumber());
        }

        if (numbers.size() == 1) {

            // Trunks come from getTrunksForIT and do not depend on the chosen number, so the same
            // list is offered for any number.
            List<String> trunks = getTrunksForIT();

            if (!trunks.isEmpty()) {
                showTrunkMenuForSms(context, sessionInfo, trunks, numbers.get(0).toString(), sms);
            } else {

                // With no matching trunk, the message goes to whatever activity handles smsto
                // URIs, with the text in the sms_body extra. The method returns without using the
                // client connector.
                Uri uri = Uri.parse("smsto:" + numbers.get(0));
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", sms);
                context.startActivity(intent);

                return;
            }

        } else {

            // The number chooser is posted to the main looper so it can be built from any calling
            // thread.
            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {


                    int sdkVer = Build.VERSION.SDK_INT;

                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Builds one row per number, tagged with the number that the click handler
                    // reads back.
                    for (int i = 0; i < numbers.size(); i++) {

                        final String number = numbers.get(i).toString();
                        LinearLayout linearLayoutContainer = new LinearLayout(context);

                        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                        param.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

                        linearLayoutContainer.setMinimumHeight(ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height));

                        TextView textView = new TextView(context);
                        layout.addView(textView);
                        textView.setLayoutParams(param);
                        linearLayoutContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setText(number);
                        textView.setTag(number);
                        textView.setLines(2);
                        textView.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                        textView.setId(i);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

                        if (Build.VERSION.SDK_INT < 16) {
                            textView.setBackgroundDrawable(gradientDrawable);
                        } else {
                            textView.setBackground(gradientDrawable);
                        }

                        textView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Ignores a tap when no number dialog has been stored.
                                if (adPhones != null) {

                                    String phoneNumber = (String) view.getTag();

                                    // Trunk lookup and the follow-up step run on the pool.
                                    // showTrunkMenuForSms posts any dialog back to the main looper
                                    // through its own Handler.
                                    ThreadPoolManager.getInstance().execute(() -> {

                                        List<String> trunks = getTrunksForIT();

                                        if (!trunks.isEmpty()) {
                                            showTrunkMenuForSms(context, sessionInfo, trunks, phoneNumber, sms);
                                        } else {

                                            Uri uri = Uri.parse("smsto:" + phoneNumber);
                                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                            intent.putExtra("sms_body", sms);
                                            context.startActivity(intent);

                                            return;
                                        }
                                    });

                                    // The number dialog is dismissed right after the pool task is
                                    // queued, before its trunks are known.
                                    adPhones.dismiss();

                                }
                            }
                        });
                    }

                    TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    buttonParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    buttonParams.gravity = Gravity.END;

                    LinearLayout buttonRow = new LinearLayout(context);
                    TableRow.LayoutParams buttonRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    buttonRow.setLayoutParams(buttonRowParams);
                    buttonRow.setGravity(Gravity.END);

                    Button buttonAccept = new Button(context);
                    buttonRow.addView(buttonAccept);
                    layout.addView(buttonRow);
                    buttonAccept.setText(R.string.close);
                    buttonAccept.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                    buttonAccept.setTextSize(14);

                    if (sdkVer < 16) {
                        buttonAccept.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
                    } else {
                        buttonAccept.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));
                    }

                    buttonAccept.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            adPhones.dismiss();
                        }
                    });

                    // The dialog is stored in adPhones, replacing any call number dialog held
                    // there.
                    AlertDialog.Builder saveDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

                    saveDialog.setTitle(R.string.send_sms_message);

                    saveDialog.setView(layout);

                    adPhones = saveDialog.create();

                    adPhones.setCanceledOnTouchOutside(true);

                    adPhones.show();
                }
            });
        }
    }

    /**
     * Session variant of the SMS trunk step. With one trunk it sends through the session overload
     * of sendSMS with a null trunk argument. With several it shows a trunk dialog and sends on the
     * tapped trunk from the pool.
     */
    static void showTrunkMenuForSms(final Context context, final SessionInfo sessionInfo, final List trunks, final String number, final String sms) {

        // A single trunk sends at once, and the trunk name is left out of the send and the log
        // line.
        if (trunks.size() == 1) {

            ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + number + " sms=" + sms);
            ClientSingleton.getClientConnector().sendSMS(sessionInfo, number, sms, null);

            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");

        } else {

            // Posted to the main looper because callers include pool threads, such as the number
            // chooser's click handler.
            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {


                    int sdkVer = Build.VERSION.SDK_INT;

                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    for (int i = 0; i < trunks.size(); i++) {

                        // Rows cast each entry to String, so the trunk list must hold Strings for
                        // the dialog to build.
                        final String trunk = (String) trunks.get(i);
                        LinearLayout linearLayoutContainer = new LinearLayout(context);

                        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                        param.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                        param.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

                        linearLayoutContainer.setMinimumHeight(ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height));

                        TextView textView = new TextView(context);
                        layout.addView(textView);
                        textView.setLayoutParams(param);
                        linearLayoutContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setLines(2);
                        textView.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                        textView.setText(trunk);
                        textView.setTag(trunk);
                        textView.setId(i);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

                        if (Build.VERSION.SDK_INT < 16) {
                            textView.setBackgroundDrawable(gradientDrawable);
                        } else {
                            textView.setBackground(gradientDrawable);
                        }

                        textView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Ignores a tap when no trunk dialog has been stored.
                                if (adTrunks != null) {

                                    String trunk = (String) view.getTag();
                                    // Sends on the pool with the session, the number fixed when
                                    // the dialog was built, and the tapped trunk.
                                    ThreadPoolManager.getInstance().execute(() -> {
                                        ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + number + " trunk=" + trunk + " sms=" + sms);
                                        ClientSingleton.getClientConnector().sendSMS(sessionInfo, number, sms, trunk);

                                        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");

                                    });

                                    adTrunks.dismiss();
                                }
                            }
                        });
                    }

                    TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    buttonParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    buttonParams.gravity = Gravity.END;

                    LinearLayout buttonRow = new LinearLayout(context);
                    TableRow.LayoutParams buttonRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    buttonRow.setLayoutParams(buttonRowParams);
                    buttonRow.setGravity(Gravity.END);

                    Button buttonAccept = new Button(context);
                    buttonRow.addView(buttonAccept);
                    layout.addView(buttonRow);
                    buttonAccept.setText(R.string.close);
                    buttonAccept.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                    buttonAccept.setTextSize(14);

                    if (sdkVer < 16) {
                        buttonAccept.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
                    } else {
                        buttonAccept.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));
                    }

                    buttonAccept.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adTrunks.dismiss();
                        }
                    });

                    AlertDialog.Builder saveDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

                    saveDialog.setTitle(R.string.send_sms_message);

                    saveDialog.setView(layout);

                    adTrunks = saveDialog.create();

                    adTrunks.setCanceledOnTouchOutside(true);

                    adTrunks.show();

                }
            });
        }
    }

    /**
     * Final step before a trunk call. A single trunk is used at once. With several, a trunk saved
     * under keySaveTrunk plus the number is used if it is still offered; otherwise the saved entry
     * is removed and a dialog lists the trunks, with a checkbox that saves the chosen one. The
     * contactInfo parameter is captured but not read.
     */
    private static void showTrunkMenuForCall(final Context context, final ContactInfo contactInfo, final List trunks, final String phoneNumber) {

        // With a single trunk the saved setting is neither read nor changed, and makeCall runs on
        // the calling thread.
        if (trunks.size() == 1) {
            makeCall(phoneNumber, (String) trunks.get(0));
            return;
        } else  {
            // a trunk remembered for this number is used without asking again
            String lastUseTrunk = ClientSettings.getString("keySaveTrunk"+phoneNumber);
            if(lastUseTrunk != null){
                // A saved trunk no longer in the offered list is deleted and the dialog is shown.
                // For example, saved "t3" with offers ["t1","t2"] removes the key and asks.
                if(trunks.contains(lastUseTrunk)){
                    // The saved-trunk call runs on the pool, so this path returns without showing
                    // a dialog.
                    ThreadPoolManager.getInstance().execute(() -> makeCall(phoneNumber, lastUseTrunk));
                    return;
                }else{
                    ClientSettings.removeParameter("keySaveTrunk"+phoneNumber);
                }
            }
        }

        // The trunk dialog is posted to the main looper because this method may be reached from
        // pool threads.
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {


                int sdkVer = Build.VERSION.SDK_INT;

                LinearLayout layout = new LinearLayout(context);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                // Builds one row per trunk, each logged and tagged with its trunk name for the
                // click handler.
                for (int i = 0; i < trunks.size(); i++) {

                    final String trunk = (String) trunks.get(i);
                    ClientSingleton.toLog(TAG_LOG, "makeCustomCall trunk = " + trunk);
                    LinearLayout linearLayoutContainer = new LinearLayout(context);

                    TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                    param.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    param.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                    param.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

                    linearLayoutContainer.setMinimumHeight(ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height));

                    TextView textView = new TextView(context);
                    layout.addView(textView);
                    textView.setLayoutParams(param);
                    linearLayoutContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    textView.setLines(2);
                    textView.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                    textView.setText(trunk);
                    textView.setTag(trunk);
                    textView.setId(i);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

                    if (Build.VERSION.SDK_INT < 16) {
                        textView.setBackgroundDrawable(gradientDrawable);
                    } else {
                        textView.setBackground(gradientDrawable);
                    }

                    textView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Ignores a tap when no trunk dialog has been stored.
                            if (adTrunks != null) {

                                String trunk = (String) view.getTag();
                                ClientSingleton.toLog(TAG_LOG, "makeCustomCall trunk = " + trunk+" phoneNumber="+phoneNumber);
                                // The call runs on the pool so the connector call does not block
                                // the click handler.
                                ThreadPoolManager.getInstance().execute(() -> {
                                    makeCall(phoneNumber, trunk);
                                });
                                // The choice is saved only when the checkbox is ticked at the
                                // moment of the tap. The next call to this number that offers two
                                // or more trunks, including this one, then skips the dialog.
                                if(isSaveTrunk){
                                    ClientSettings.setParameter("keySaveTrunk"+phoneNumber, trunk);
                                }
                                adTrunks.dismiss();
                            }
                        }
                    });
                }
                // The checkbox row sits between the trunk rows and the Close row, with margins on
                // all four sides.
                LinearLayout checkBoxLayout = new LinearLayout(context);
                LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                checkBoxParams.leftMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                checkBoxParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                checkBoxParams.bottomMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
                checkBoxParams.topMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
                checkBoxLayout.setLayoutParams(checkBoxParams);

                AppCompatCheckBox trunkCheckBox = new AppCompatCheckBox(context);
                isSaveTrunk = false;
                checkBoxLayout.addView(trunkCheckBox);
                checkBoxLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                trunkCheckBox.setText(context.getString(R.string.trunk_checkbox));
                trunkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The field is static; it is cleared each time this dialog is built.
                        isSaveTrunk = isChecked;
                    }
                });
                layout.addView(checkBoxLayout);

                // The checked state comes first because ColorStateList takes the first matching
                // state set. The empty set matches every state, so placed first it would also
                // cover the checked case.
                int[][] stateList = new int[][] {
                        new int[] {android.R.attr.state_checked},  // checked
                        new int[] {},                             // default

                };

                int[] colorList = new int[] {
                        ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.check_box)

                };

                // Tints the box white when checked and with the check_box color otherwise.
                CompoundButtonCompat.setButtonTintList(trunkCheckBox, new ColorStateList(stateList, colorList));

                TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                buttonParams.rightMargin = ClientApplication.getMyApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                buttonParams.gravity = Gravity.END;

                LinearLayout buttonRow = new LinearLayout(context);
                TableRow.LayoutParams buttonRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                buttonRow.setLayoutParams(buttonRowParams);
                buttonRow.setGravity(Gravity.END);

                // Close only dismisses the dialog. A saved trunk is written only from a trunk tap,
                // never from Close.
                Button buttonAccept = new Button(context);
                buttonRow.addView(buttonAccept);
                layout.addView(buttonRow);

                buttonAccept.setText(R.string.close);
                buttonAccept.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
                buttonAccept.setTextSize(14);

                if (sdkVer < 16) {
                    buttonAccept.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
                } else {
                    buttonAccept.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));
                }

                buttonAccept.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adTrunks.dismiss();
                    }
                });

                // The call trunk dialog is stored in adTrunks, replacing any SMS trunk dialog held
                // there.
                AlertDialog.Builder saveDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

                saveDialog.setTitle(R.string.action_call_action);

                saveDialog.setView(layout);

                adTrunks = saveDialog.create();

                adTrunks.setCanceledOnTouchOutside(true);

                adTrunks.show();

            }
        });
    }

    /**
     * Returns the connector's SIP trunk list unchanged, or an empty list when the call throws or
     * returns null, so callers can test isEmpty without a null check.
     */
    public static List<String> getIVITrunks() {

        List<String> trunks = null;
        try {
            trunks = ClientSingleton.getClientConnector().getSIPTrunks();
        } catch (Exception e) {
        }

        if (trunks == null) {
            return new ArrayList<String>();
        }

        return trunks;
    }

    /**
     * Concatenates the trunk lists the connector gives for each number, skipping null or empty
     * results and keeping duplicates. For example, ["100","200"] with ["a"] and ["a","b"] gives
     * ["a","a","b"]; an empty input gives an empty list.
     */
    public static List<String> getPBXTrunks(List<String> numbers) {

        List<String> trunks = new ArrayList<String>();

        for (String number : numbers) {
            List<String> trunkList = ClientSingleton.getClientConnector().getTrunks(number);

            if (trunkList != null && !trunkList.isEmpty()) {
                trunks.addAll(trunkList);
            }
        }

        return trunks;
    }

    /**
     * Fetches SIP trunks and keeps the entries whose domain value equals one fixed domain or is
     * missing. Removals are made on the list the connector returned.
     */
    public static List<String> getTrunksForIT() {

        List trunks = null;

        try {
            trunks = ClientSingleton.getClientConnector().getSIPTrunks();

            // Walks backward so that removing index i does not shift the entries still to be
            // checked. For example, with domains [x, fixed, y], index 2 goes, then index 0 goes,
            // leaving [fixed].
            for (int i = trunks.size() - 1; i >= 0; i--) {

                Map trunk = (Map) trunks.get(i);
                String domain = (String) trunk.get("domain");

                // Entries with no domain key, or a null domain, are kept.
                if (domain != null && !domain.equals("sip.intertelecom.ua")) {
                    trunks.remove(i);
                }
            }
        } catch (Exception e) {
        }


        // The result is null only when the connector threw before returning a list or returned
        // null, and then an empty list is returned instead.
        if (trunks == null) {
            return new ArrayList<String>();
        }

        return trunks;
    }

    /**
     * Scans every connector contact in order and returns the first whose primary number equals the
     * given number exactly, or whose custom detail value ends with it. Returns null if none match.
     * For example, "1234" matches a detail "5551234". An empty number matches the first contact
     * with any non-null custom detail, since every string ends with the empty string.
     */
    public static ContactInfo getContactByNumber(String number) {

        Iterator<ContactInfo> it = ClientSingleton.getClientConnector().getContactInfos();
        while (it.hasNext()) {
            ContactInfo contactInfo = (ContactInfo) it.next();

            if (number.equals(contactInfo.getNumber())) {
                return contactInfo;
            }

            // Suffix matching of custom details runs for each contact right after its primary
            // number fails. A contact earlier in the iteration can therefore win by suffix over a
            // later contact whose primary number matches exactly.
            for (Detail detail : contactInfo.getCustomDetails()) {
                // Null details and null values are skipped, so toString is never called on null
                // here.
                if (detail == null || detail.getValue() == null) {
                    continue;
                }
                if (detail.getValue().toString().endsWith(number)) {
                    return contactInfo;
                }
            }
        }

        return null;
    }
}
