/*
 * Drives phone-number registration for an activity. create enables the call receiver component and
 * starts the code service, destroy disables and stops them, and both reset the shared entered
 * number. requestCode sends the typed number to the server, and codeReceived_ submits the received
 * code together with that same number to sign up. Results come back as HIDE_WAIT_LAYOUT broadcasts
 * and alert dialogs, and each server call runs on its own new thread. The static enteredNumber is
 * also read by PhoneCallReceiver, so requestCode has to run before a call or code arrives.
 */
package smile.m1project.activities.registration.phoneregistration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.phoneregistration.receiver.PhoneCallReceiver;
import smile.m1project.activities.registration.phoneregistration.service.RegistrationCodeService;

public class PhoneRegistrationHelper {
  private String TAG = "PhoneRegistrationHelper";

  private Activity activity;
  /**
   * Guards the enable/disable pair so that repeated create or destroy calls do nothing beyond the
   * first.
   */
  private boolean isListenerRegistered = false;
  private Intent registrationCodeService;
  /**
   * Static so the manifest receiver, which holds no reference to this helper, can read it. It is
   * null until requestCode stores a number, and is reset on every create and destroy.
   */
  public static String enteredNumber;

  public PhoneRegistrationHelper(Activity activity) {
    this.activity = activity;
  }

  public void create() {
    registerMyReceiver(true);
  }

  public void destroy() {
    registerMyReceiver(false);
  }

  private void registerMyReceiver(boolean isRegister) {
    MobileApplication.toLog(TAG, "registerMyReceiver isRegister: " + isRegister + " isListenerRegistered:" + isListenerRegistered);

    // Cleared on both enable and disable, even when the guard below skips the rest, so a number
    // from an earlier session is not reused.
    enteredNumber = null;

    if (isRegister) {
      if (!isListenerRegistered) {
        isListenerRegistered = true;
        ComponentName receiver = new ComponentName(activity, PhoneCallReceiver.class);
        // DONT_KILL_APP keeps the app process running while the component's enabled state changes.
        activity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        MobileApplication.toLog(TAG, "PhoneCallReceiver state: " + (activity.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));

        // Starts the service only if none was started by this helper; destroy nulls the intent so
        // the next create starts it again.
        if (registrationCodeService == null) {
          registrationCodeService = new Intent(activity, RegistrationCodeService.class);
          activity.startService(registrationCodeService);
        }
      }
    } else {
      if (isListenerRegistered) {
        ComponentName receiver = new ComponentName(activity, PhoneCallReceiver.class);
        activity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        MobileApplication.toLog(TAG, "PhoneCallReceiver state: " + (activity.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));

        isListenerRegistered = false;
        try {
          if (registrationCodeService != null) {
            activity.stopService(registrationCodeService);
            registrationCodeService = null;
          }
        } catch (Exception e) {
          MobileApplication.errorToLog(e);
        }
      }
    }
  }

  public void requestCode(String enteredPhone) {
    // Numbers shorter than four characters show an alert and nothing is sent. For example, "123"
    // stops here and enteredNumber keeps its previous value.
    if (enteredPhone.length() < 4) {
      errorSnackbar(activity.getString(R.string.reg1_alert_title));
      return;
    }

    enteredNumber = enteredPhone;
    new Thread(new Runnable() {
      @Override
      public void run() {
        Map map = new HashMap();
        map.put("phone", enteredNumber);

        try {
          MobileApplication.toLog(TAG, "requestCode map=" + map);
          Map result = ClientSingleton.getClientConnector().codeRequest(map);
          MobileApplication.toLog(TAG, "requestCode result=" + result);

          // && binds tighter than ||, so this reads as: errcode present, or code present and not
          // "0". For example, {code:"5", message:"x"} shows "x", while {code:"0"} shows nothing.
          // An error result without a message throws into the catch and is only logged.
          if (result.get("errcode") != null || result.get("code") != null  && !"0".equals(result.get("code").toString())) {
            final String msg = result.get("message").toString();
            errorSnackbar(msg);
          }
        } catch (Exception e) {
          MobileApplication.errorToLog(e);
        }
      }
    }).start();
  }

  public void codeReceived_(final String code) {
    MobileApplication.toLog(TAG, "onSMSReceivePressed 2 code=" + code);

    if (code.length() == 0) {
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        Map map = new HashMap();
        map.put("code", code);
        // Uses the number stored by requestCode; after create or destroy this is null.
        map.put("phone", enteredNumber);

        try {
          MobileApplication.toLog(TAG, "onSMSReceivePressed send map=" + map);
          Map result = ClientSingleton.getClientConnector().signUp(map);

          // The wait layout is hidden first, whatever the server answered.
          Intent Intent = new Intent(Constants.HIDE_WAIT_LAYOUT);
          activity.sendBroadcast(Intent);

          MobileApplication.toLog(TAG, "onSMSReceivePressed map=" + result);
          // Stays -1 when "code" is missing, is not a String, or is not numeric. A non-String
          // value fails the cast and is caught silently.
          int signResult = -1;
          try {
            signResult = Integer.parseInt((String) result.get("code"));
          } catch (Exception e) {
          }

          String msg;
          // This counts as failure only when a message exists, it lacks "request accepted", and
          // either errcode is present or code is present and non-zero. For example, {code:"3",
          // message:"Duplicate entry x"} shows the duplicate-login warning, while {code:"0",
          // message:"ok"} takes the success branch.
          if (result.get("message") != null && ((String) result.get("message")).indexOf("request accepted") == -1
              && (result.get("errcode") != null || result.get("code") != null && signResult != 0)) {
            msg = (String) result.get("message");
            if (msg.indexOf("ORA-00001: unique constraint") != -1 || msg.indexOf("Duplicate entry") != -1) {
              msg = activity.getString(R.string.reg5_warning7);
            } else if(msg.equals("invalid callback")){
              msg = activity.getString(R.string.reg4_label0);
            }

            errorSnackbar(msg);
          } else {
            // The flag makes PhoneCallReceiver hang up any further ringing. The broadcast with
            // cause "2" carries the numeric code, and then the current call is ended.
            PhoneCallReceiver.codeAccepted = true;
            Intent = new Intent(Constants.HIDE_WAIT_LAYOUT);
            Intent.putExtra("cause", "2");
            Intent.putExtra("code", signResult);
            activity.sendBroadcast(Intent);
            PhoneCallReceiver.dropCall();
          }
        } catch (Exception e) {
          // Even on a failed request the wait layout is hidden, so the screen is not left waiting.
          Intent Intent = new Intent(Constants.HIDE_WAIT_LAYOUT);
          activity.sendBroadcast(Intent);
          MobileApplication.errorToLog(e);
        }
      }
    }).start();

  }

  public void errorSnackbar(String msg) {
    MobileApplication.showAlert(activity, msg, activity.getString(R.string.alert_dialog_title2));
  }
}
