/*
 * Runs a started, unbound service that floats a CodeReceiveLayout over other apps and drives it
 * through package-local broadcasts. ADD_CODE_LAYOUT shows the panel with its dial pane hidden, and
 * UPDATE_CODE_LAYOUT re-adds it with the dial pane shown. REMOVE_CODE_LAYOUT, or CALL_DROPPED
 * while the dial pane is hidden, hides the panel and broadcasts SEND_REGISTRATION_CODE with the
 * typed digits. The receiver shares the view, window manager and layout params across actions, and
 * onDestroy detaches the view and unregisters the receiver.
 */
package smile.m1project.activities.registration.phoneregistration.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import androidx.core.content.ContextCompat;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.m1project.MobileApplication;

public class RegistrationCodeService extends Service {

    private CodeReceiveLayout codeReceiveLayout;
    private WindowManager windowManager;
    /**
     * Holds the last params built by getLayoutParams, which the retry addView in each catch block
     * reuses.
     */
    private LayoutParams params;
    private ServiceBroadcastReceiver serviceBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // One layout is built per service instance and reused for every add and remove, so its
        // digits and visibility carry over between broadcasts until setDialpaneVisibility clears
        // them.
        codeReceiveLayout = new CodeReceiveLayout(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        ClientSingleton.toLog(this.toString(), "RegistrationCodeService onCreate");
        IntentFilter filter = new IntentFilter(Constants.ADD_CODE_LAYOUT);
        filter.addAction(Constants.REMOVE_CODE_LAYOUT);
        filter.addAction(Constants.UPDATE_CODE_LAYOUT);
        filter.addAction(Constants.CALL_DROPPED);

        serviceBroadcastReceiver = new ServiceBroadcastReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching the
        // setPackage calls on the senders.
        ContextCompat.registerReceiver(this, serviceBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ClientSingleton.toLog(this.toString(), "ServiceBroadcastReceiver action=" + action + "\ncodeReceiveLayout.isDialpaneVisibility()=" + codeReceiveLayout.isDialpaneVisibility());
            if (Constants.ADD_CODE_LAYOUT.equals(action)) {
                try {
                    // getBooleanExtra defaults to false, so an intent without "new" gets the
                    // reg1_label0 title.
                    boolean isNewCode = intent.getBooleanExtra("new", false);
                    codeReceiveLayout.setDialpaneVisibility(View.GONE, isNewCode);
                    codeReceiveLayout.setVisibility(View.VISIBLE);

                    ClientSingleton.toLog(this.toString(), "onReceive codeReceiveLayout=" + codeReceiveLayout.getVisibility());
                    params = getLayoutParams();
                    // addView throws if the view is already attached to the window manager; the
                    // catch then removes it and adds it again with the params built just before.
                    windowManager.addView(codeReceiveLayout, params);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    try {
                        windowManager.removeView(codeReceiveLayout);
                    } catch (Exception e2) {
                        MobileApplication.errorToLog(e2);
                    }
                    try {
                        windowManager.addView(codeReceiveLayout, params);
                    } catch (Exception e2) {
                        MobileApplication.errorToLog(e2);
                    }
                }
            } else if (Constants.UPDATE_CODE_LAYOUT.equals(action)) {
                try {
                    try {
                        // Removing first lets the same view be added again. If it was not
                        // attached, the failure is printed and ignored.
                        windowManager.removeView(codeReceiveLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Showing the dial pane also switches the title to reg1_label0_ and clears any
                    // digits typed so far.
                    codeReceiveLayout.setDialpaneVisibility(View.VISIBLE, false);
                    codeReceiveLayout.setVisibility(View.VISIBLE);

                    ClientSingleton.toLog(this.toString(), "onReceive codeReceiveLayout=" + codeReceiveLayout.getVisibility());
                    params = getLayoutParams();
                    windowManager.addView(codeReceiveLayout, params);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    try {
                        windowManager.removeView(codeReceiveLayout);
                    } catch (Exception e2) {
                        MobileApplication.errorToLog(e2);
                    }
                    try {
                        windowManager.addView(codeReceiveLayout, params);
                    } catch (Exception e2) {
                        MobileApplication.errorToLog(e2);
                    }
                }
            } else if (Constants.REMOVE_CODE_LAYOUT.equals(action) || Constants.CALL_DROPPED.equals(action)) {
                try {
                    if (Constants.CALL_DROPPED.equals(action)) {
                        // While the dial pane shows, a dropped call leaves the overlay in place.
                        // Otherwise the wait layout is hidden before the code is sent.
                        if (codeReceiveLayout.isDialpaneVisibility())
                            return;
                        Intent i = new Intent(Constants.HIDE_WAIT_LAYOUT);
                        i.setPackage(getPackageName());
                        sendBroadcast(i);
                    }
                    // The GONE check sends the code once per shown overlay: a later
                    // REMOVE_CODE_LAYOUT or CALL_DROPPED finds the view already GONE and sends
                    // nothing more.
                    if (codeReceiveLayout.getVisibility() != View.GONE) {
                        codeReceiveLayout.setVisibility(View.GONE);
                        String code = codeReceiveLayout.getCode();
                        Intent i = new Intent(Constants.SEND_REGISTRATION_CODE);
                        i.setPackage(getPackageName());
                        // An empty field still sends the broadcast, just with no "code" extra.
                        if (code != null && code.length() > 0)
                            i.putExtra("code", code);
                        sendBroadcast(i);
                        // The broadcast goes out before removeView, so a removeView failure caught
                        // below does not hold back the code.
                        windowManager.removeView(codeReceiveLayout);
                    }
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (codeReceiveLayout != null)
            try {
                // The view may never have been added or may already be removed, so failures here
                // are ignored, as are failures to unregister.
                windowManager.removeView(codeReceiveLayout);
            } catch (Exception e) {
            }
        if (serviceBroadcastReceiver != null)
            try {
                unregisterReceiver(serviceBroadcastReceiver);
            } catch (Exception e) {
            }
    }


    private LayoutParams getLayoutParams() {
        // The window is full width, content height, at 0,0 and centered. TYPE_APPLICATION_OVERLAY
        // is the overlay type apps can use from Android O on, with TYPE_PHONE used before it.
        // FLAG_NOT_FOCUSABLE keeps key input with the window behind, so digits come only from the
        // panel keys, and FLAG_NOT_TOUCH_MODAL passes touches outside the panel through to other
        // windows.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        return params;
    }


}
