/*
 * Shows the signed-in user's device sessions and two account actions: a long-press that deletes
 * the account and a tap that sends the log file with a note. onCreateView inflates the layout and
 * starts a background thread that fetches the device list from the client connector. It then posts
 * the row building to the handler, which fills the "connected" and "last sessions" containers
 * through addSession. The Activity stored by onAttach is the context used for the rows, the
 * dialogs and the server requests, so onAttach must run before any of these.
 */
package smile.m1project.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.SendRequest;
import smile.android.api.listeners.ClientListener;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class ActiveSessionsFragment extends Fragment {
    /**
     * Set by onAttach; holds the host Activity, which is used to build views, resolve theme
     * attributes and send SendRequest calls.
     */
    private Activity context = null;

    private LinearLayout llConnectedSessions;
    private LinearLayout llLastSessions;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * posts from the loader thread and the long-press handler run there.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sessionsFragment = inflater.inflate(R.layout.settings_fragment_sessions, container, false);

        llConnectedSessions = (LinearLayout) sessionsFragment.findViewById(R.id.llConnectedSessions);
        llLastSessions = (LinearLayout) sessionsFragment.findViewById(R.id.llLastSessions);

        // The device list comes from the client connector, so it is fetched off the calling
        // thread; only the view building is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List sessions = ClientSingleton.getClientConnector().getDevices();
                    MobileApplication.toLog(this.toString(), "devices=" + sessions);
                    // Rows are created and added inside the posted runnable so that both
                    // LinearLayouts are changed on the handler's thread, not the loader thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each entry is a Map with the keys termid, devinfo, address, signin
                            // and signout; the three text fields are cast to String, and the two
                            // times are read as any Number.
                            for (Object entry : sessions) {
                                Map device = (Map) entry;
                                Session session = new Session();
                                session.termid = (String)device.get("termid");
                                session.devinfo = (String)device.get("devinfo");
                                session.address = (String)device.get("address");

                                // A non-null signin puts the device in the connected list; the
                                // same Session object may also go into the last-sessions list
                                // below.
                                if(device.get("signin") != null) {
                                    session.signin = ((Number) (device.get("signin"))).longValue();

                                    // Each row has its own try, so one row that fails to build is
                                    // logged and the loop goes on with the next device.
                                    try {
                                        View sessionRow = addSession(session, true);
                                        llConnectedSessions.addView(sessionRow);
                                    } catch (Exception e) {
                                        MobileApplication.errorToLog(e);
                                    }
                                }

                                if(device.get("signout") != null) {
                                    session.signout = ((Number) (device.get("signout"))).longValue();
                                    // A signout of 0 means no sign-out row. For example, signin=5
                                    // and signout=0 gives only a connected row, while signin=5 and
                                    // signout=9 gives one row in each list.
                                    if(session.signout == 0){
                                        continue;
                                    }
                                    try {
                                        View sessionRow = addSession(session, false);
                                        llLastSessions.addView(sessionRow);
                                    } catch (Exception e) {
                                        MobileApplication.errorToLog(e);
                                    }
                                }


                            }
                        }
                    });
                } catch (Exception e) {
                    // Only these two messages count as a lost connection. Any other failure ends
                    // the load with nothing shown, and errors while reporting are logged.
                    MobileApplication.errorToLog(e);
                    if ("NotConnected".equals(e.getMessage()) || "socket closed".equals(e.getMessage()))
                        try {
                            // The listener is told of state 0 only when the shared state is not
                            // already 0, so a repeated loss does not report the same change twice.
                            if (ClientListener.currentState != 0){
                                MobileApplication.getInstance().getClientListener().stateChanged(0);
                            }
                            Snackbar.make(sessionsFragment, "Not Connected", Snackbar.LENGTH_LONG).setAction("Error", null).show();
                        } catch (Exception e2) {
                            MobileApplication.errorToLog(e2);
                        }
                }
            }
        }).start();

        // Account deletion needs a long press and then confirmation in a dialog; the negative
        // button has no listener and only dismisses.
        sessionsFragment.findViewById(R.id.llDeleteAccount).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                AlertDialog dialogDeleteAccount =  new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.settings_log_l5))
                        .setMessage(getString(R.string.settings_log_l6))
                        .setPositiveButton(getString(R.string.settings_log_l7), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the Activity stored by onAttach, not the dialog's context.
                                SendRequest.deleteUser(context);
                            }
                        })
                        .setNegativeButton(getString(R.string.settings_log_l4), null).create();
                // Dialog buttons exist only once the dialog is shown, so the negative button's
                // side margins are applied in onShow.
                dialogDeleteAccount.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        int buttonMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        negativeButtonParams.setMargins(buttonMargin, 0, buttonMargin, 0);
                        btnNegative.setLayoutParams(negativeButtonParams);
                    }
                });
                dialogDeleteAccount.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // A tap opens a dialog whose custom view is a vertical stack: a 1-pixel divider, a
        // multi-line note field and another 1-pixel divider.
        sessionsFragment.findViewById(R.id.llsendLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.send_log_height);
                // Holds the user's note and is read when the positive button is pressed, so it is
                // declared final for the listener.
                final EditText textView = new EditText(context);
                LinearLayout llAlertDialog = new LinearLayout(getContext());
                llAlertDialog.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                llAlertDialog.setOrientation(LinearLayout.VERTICAL);

                LinearLayout llAlertIndexTop = new LinearLayout(getContext());
                // A height of 1 pixel with the hint colour as background draws a thin rule above
                // the note field.
                llAlertIndexTop.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                llAlertIndexTop.setBackgroundColor(context.getResources().getColor(R.color.hint));
                llAlertDialog.addView(llAlertIndexTop);

                llAlertDialog.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                textView.setGravity(Gravity.TOP | Gravity.LEFT);
                textView.setPadding(30, 10, 30, 10);
                textView.setBackgroundColor(getResources().getColor(R.color.white_white));
                textView.setSingleLine(false);
                textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                // Multi-line text input with no Enter action lets Enter insert newlines; the field
                // shows 5 lines and scrolls inside up to 10.
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                textView.setLines(5);
                textView.setMaxLines(10);
                textView.setVerticalScrollBarEnabled(true);
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                llAlertDialog.addView(textView);

                LinearLayout llAlertIndexBot = new LinearLayout(getContext());
                llAlertIndexBot.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                llAlertIndexBot.setBackgroundColor(context.getResources().getColor(R.color.hint));
                llAlertDialog.addView(llAlertIndexBot);

                AlertDialog dialogSendLog =  new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.settings_log_l1))
                        .setMessage(getString(R.string.settings_log_l2))
                        .setView(llAlertDialog)
                        .setPositiveButton(getString(R.string.settings_log_l3), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Sends the log with the typed note; any failure is only
                                    // logged, and the dialog still closes.
                                    ClientSingleton.sendLogFile(false, textView.getText().toString());
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.settings_log_l4), null).create();
                dialogSendLog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        int buttonMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        negativeButtonParams.setMargins(buttonMargin, 0, buttonMargin, 0);
                        btnNegative.setLayoutParams(negativeButtonParams);
                    }
                });
                dialogSendLog.show();
            }
        });

        return sessionsFragment;
    }

    /**
     * Plain holder for one device entry; times keep whatever numeric scale the server sent and are
     * passed as-is to ClientSingleton.getDateString.
     */
    class Session {
        public String devinfo;
        public String address;
        public long signin;
        public long signout;
        public String termid;
    }


    /**
     * Builds one table row for a session. Connected rows show the sign-in time and can be
     * long-pressed to end the session; other rows show the sign-out time and do nothing on touch.
     * Callers catch the declared Exception per row.
     */
    private View addSession(Session session, boolean connected) throws Exception {

        TableRow trSession = new TableRow(context);
        // The Session is stored as the row's tag, so the long-press handler can get the termid
        // from the pressed view.
        trSession.setTag(session);


        int height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_item_height);
        TableRow.LayoutParams parameters = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        int leftMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_item_left_margin);
        int rightMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_item_right_margin);
        int topBtmMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_item_margin);
        // All four margins and the row height come from dimension resources, so the spacing
        // matches the other settings rows.
        parameters.setMargins(leftMargin, topBtmMargin, rightMargin, topBtmMargin);
        trSession.setLayoutParams(parameters);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);


        if(connected) {
            // Resolves the theme's selectableItemBackground into a drawable id so connected rows
            // show touch feedback; the TypedArray is recycled right after the read.
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray ta = context.obtainStyledAttributes(attrs);
            int drawbleId = ta.getResourceId(0, 0);
            ta.recycle();

            trSession.setBackgroundResource(drawbleId);

            trSession.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Session and row are both taken from the pressed view, so the handler needs
                    // nothing captured from addSession.
                    final Session session = (Session)v.getTag();
                    final TableRow tr = (TableRow)v;
                    // Long press ends the row's session on the server, then drops the row from
                    // the connected list.
                    SendRequest.deleteDevice(context, session.termid);

                    // Removal is posted, so the row leaves the list on the handler's thread after
                    // the delete request has been issued; the row is removed whatever the
                    // request's outcome.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            llConnectedSessions.removeView(tr);
                            llConnectedSessions.requestLayout();
                        }
                    });
                    // The long press is reported as not consumed.
                    return false;
                }
            });
        }

        TextView tvDevinfo = new TextView(context);
        itemLayout.addView(tvDevinfo);
        // The device text and the date text both have weight 1, so they split the row's width
        // evenly, left-aligned and right-aligned.
        tvDevinfo.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tvDevinfo.setTextSize(16);
        tvDevinfo.setTextColor(getResources().getColor(R.color.tr85black));
        tvDevinfo.setText(session.devinfo);
        tvDevinfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tvDevinfo.setClickable(false);
        tvDevinfo.setFocusable(false);

        TextView tvData = new TextView(context);
        itemLayout.addView(tvData);
        tvData.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tvData.setTextSize(14);
        tvData.setTextColor(getResources().getColor(R.color.tr55black));

        // The connected flag picks the time and label: signin with settings_l5_l3 for live
        // sessions, signout with settings_l5_l4 for ended ones.
        if(connected) {
            String dateString = ClientSingleton.getDateString(session.signin);
            tvData.setText(getString(R.string.settings_l5_l3) + ": " + dateString);
        }else{
            String dateString = ClientSingleton.getDateString(session.signout);
            tvData.setText(getString(R.string.settings_l5_l4) + ": " + dateString);
        }
        tvData.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tvData.setClickable(false);
        tvData.setFocusable(false);

        trSession.addView(itemLayout);
        return trSession;
    }


    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not an Activity.
        this.context = (Activity) context;
    }
}
