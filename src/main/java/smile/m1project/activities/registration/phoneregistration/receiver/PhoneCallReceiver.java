/*
 * Reacts to phone-state broadcasts during callback registration. On the first ringing state it
 * saves the caller's number, sends it with the number entered in PhoneRegistrationHelper as a user
 * contact, then hangs up and broadcasts PHONE_CONTACT_ACCEPTED. Once codeAccepted is set, any
 * later ringing is hung up at once. Off-hook asks the UI to refresh the code layout. Idle without
 * acceptance broadcasts CALL_DROPPED and removes the matching call-log row. State sits in static
 * fields because each broadcast reaches a new receiver instance; mContext and mHandler belong to
 * the instance handling the current broadcast.
 */
package smile.m1project.activities.registration.phoneregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.m1project.MobileApplication;
import smile.m1project.activities.registration.RegistrationActivity;
import smile.m1project.activities.registration.phoneregistration.PhoneRegistrationHelper;
import smile.m1project.profiles.newprofile.MyProfileActivity;

public class PhoneCallReceiver extends BroadcastReceiver {

  private static final String TAG = "Phone call";
  /**
   * The caller's number from the ringing broadcast, used for the server request and for call-log
   * deletion; it is reset to null once deletion is attempted.
   */
  private static String savedNumber;
  /**
   * Set on the first RINGING and cleared on IDLE, so repeated RINGING broadcasts for the same call
   * are ignored.
   */
  private static boolean haveCall;
  /**
   * Public so PhoneRegistrationHelper can mark success. While it is true, a ringing call is hung
   * up and the idle branch does nothing.
   */
  public static boolean codeAccepted;
  static final int FOR_MEDIA = 1;
  static final int FORCE_NONE = 0;
  static final int FORCE_SPEAKER = 1;

  /**
   * Reassigned on every onReceive; the delayed and background runnables read it later.
   */
  Context mContext = null;
  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;

    Bundle bundle = intent.getExtras();
    String action = intent.getAction();
    ClientSingleton.toLog("PhoneCallReceiver", "onReceive - PhoneCallReceiver action=" + intent.getAction()
        + "\nextras" + bundle + " action=" + action + " haveCall=" + haveCall);

    if(bundle == null) {
        return;
    }
    if(MobileApplication.getInstance()== null)return;

    // Only the RINGING, OFFHOOK and IDLE states are acted on.
    String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);

    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
      ClientSingleton.toLog("PhoneCallReceiver", "onReceive - PhoneCallReceiver state=" + phoneState + " codeAccepted=" + codeAccepted + " haveCall=" + haveCall);
      if (codeAccepted) {
        dropCall();
        return;
      }

      if (haveCall) {
        return;
      }
      haveCall = true;

      // Prefers the "incoming_number" extra and falls back to the PHONE_NUMBER extra when it is
      // absent.
      String phoneNr = intent.getExtras().getString("incoming_number");

      String strPhone= intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
      savedNumber = phoneNr != null ? phoneNr : strPhone;
      ClientSingleton.toLog(TAG, "PhoneCallReceiver.... phoneNr=" + phoneNr + " savedNumber=" + savedNumber);
      // Reset before the request, so a stale success from an earlier call cannot count for this
      // one.
      codeAccepted = false;
      numberReceivedForRequest();

    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
      context.sendBroadcast(new Intent(Constants.UPDATE_CODE_LAYOUT));
    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
      haveCall = false;
      // The call ended without the number being accepted by the server.
      if (!codeAccepted) {
        context.sendBroadcast(new Intent(Constants.CALL_DROPPED));
        if (savedNumber == null) {
          return;
        }
        // Deletion runs 700 ms after the idle state, on a separate thread.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            deleteLastCallLog(mContext);
          }
        }, 700);
      }
    }
  }

  /**
   * Deletes the newest call log row whose number equals savedNumber exactly, as it was received;
   * with no match nothing is removed.
   */
  private void deleteLastCallLog(final Context context) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String strNumberOne = savedNumber;
          // Matches the stored string exactly. For example, a saved "79001234567" would not match
          // a row stored as "+79001234567".
          String where = CallLog.Calls.NUMBER + " = ? ";
          String[] params = new String[]{strNumberOne};
          Cursor cursor = context.getContentResolver().query(
              CallLog.Calls.CONTENT_URI, null, where, params, CallLog.Calls.DATE
                  + " DESC");

          ClientSingleton.toLog(TAG, "PhoneCallReceiver.... try to delete number " + savedNumber);

          if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(CallLog.Calls._ID);
            int id = cursor.getInt(columnIndex);
            int i = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + " = ? ",
                new String[]{String.valueOf(id)});

            ClientSingleton.toLog(TAG, "PhoneCallReceiver.... delete number " + savedNumber + " i = " + i);
          }
          // Any exception in the query or delete is swallowed, and savedNumber is cleared either
          // way.
          cursor.close();
        } catch (Exception e) {
        }
        savedNumber = null;
      }
    }).start();
  }
  private Handler mHandler = new Handler();
  private void numberReceivedForRequest() {
    MobileApplication.toLog(TAG, "numberReceivedForRequest 2 code=" + savedNumber);
    MobileApplication.toLog(TAG, "numberReceivedForRequest 2 RegistrationActivity.enteredNumber=" + PhoneRegistrationHelper.enteredNumber);
    // Without both numbers, the UI is told to show the manual code-entry layout instead.
    if(PhoneRegistrationHelper.enteredNumber == null || savedNumber == null || savedNumber.length() == 0) {
      Intent Intent = new Intent(Constants.ADD_CODE_LAYOUT);
      mContext.sendBroadcast(Intent);
      return;
    }

    // Both numbers get a leading "+", so "79001234567" becomes "+79001234567". enteredNumber is
    // rewritten in the shared static field, while savedNumber stays as received for call-log
    // matching.
    final String callbackNumber = savedNumber.startsWith("+") ? savedNumber : "+" + savedNumber;
    if(!(PhoneRegistrationHelper.enteredNumber + "").startsWith("+"))PhoneRegistrationHelper.enteredNumber = "+" + PhoneRegistrationHelper.enteredNumber;

    new Thread(new Runnable() {
      @Override
      public void run() {
        Map map = new HashMap();
        map.put("callback", callbackNumber);
        map.put("phone", PhoneRegistrationHelper.enteredNumber);

          try {
              // A previous phone recorded by the profile screen is removed before the new one is
              // added; a failure there is printed and the addition still goes ahead.
              if(MyProfileActivity.oldPhone.length() >0){
                  try{
                      Map m = new HashMap();
                      m.put("mobile", MyProfileActivity.oldPhone);
                      ClientSingleton.getClientConnector().removeUserContact(m);
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }


              MobileApplication.toLog(TAG, "numberReceivedForRequest send map=" + map);
              ClientSingleton.getClientConnector().addUserContact(map);
              // Set only after addUserContact returns without throwing. From then on ringing is
              // hung up and the idle branch skips CALL_DROPPED and call-log deletion.
              codeAccepted = true;
              MobileApplication.toLog("numberReceivedForRequest", "numberReceived codeAccepted=" + codeAccepted);
              // After 500 ms on this instance's handler, the call is ended and
              // PHONE_CONTACT_ACCEPTED is broadcast.
              mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  dropCall();
                  Intent intentd = new Intent(Constants.PHONE_CONTACT_ACCEPTED);
                  mContext.sendBroadcast(intentd);
                }
              }, 500);
          } catch (Exception e) {
            e.printStackTrace();
            // On failure the flag is reset and the UI falls back to code entry.
            codeAccepted = false;
            Intent Intent = new Intent(Constants.ADD_CODE_LAYOUT);
            mContext.sendBroadcast(Intent);
            MobileApplication.errorToLog(e);
          }
        }
    }).start();
  }
  /**
   * Signs up with RegistrationActivity's entered number and the caller number. Success is code 0
   * or a flag that is already set; anything else shows the code-entry layout.
   */
  private void numberReceived() {
    MobileApplication.toLog(TAG, "numberReceived 2 code=" + savedNumber);
    MobileApplication.toLog(TAG, "numberReceived 2 RegistrationActivity.enteredNumber=" + RegistrationActivity.enteredNumber);
    if(RegistrationActivity.enteredNumber == null || savedNumber == null || savedNumber.length() == 0) {
      Intent Intent = new Intent(Constants.ADD_CODE_LAYOUT);
      mContext.sendBroadcast(Intent);
      return;
    }

    // Unlike numberReceivedForRequest, this rewrites savedNumber itself, so a later call-log
    // deletion matches the "+"-prefixed form.
    if(!savedNumber.startsWith("+"))savedNumber = "+" + savedNumber;
    if(!(RegistrationActivity.enteredNumber + "").startsWith("+"))RegistrationActivity.enteredNumber = "+" + RegistrationActivity.enteredNumber;

      new Thread(new Runnable() {
        @Override
        public void run() {
          Map map = new HashMap();
          map.put("callback", savedNumber);
          map.put("phone", RegistrationActivity.enteredNumber);

          try {
            MobileApplication.toLog(TAG, "numberReceived send map=" + map);
            Map result = ClientSingleton.getClientConnector().signUp(map);
            MobileApplication.toLog(TAG, "numberReceived result map=" + result);

            Intent Intent = new Intent(Constants.HIDE_WAIT_LAYOUT);
            mContext.sendBroadcast(Intent);

            int signResult = -1;
            try {
              // Expects an Integer. A String code throws, is caught, and leaves -1, so code entry
              // is shown unless codeAccepted was already true.
              signResult = (Integer) result.get("code");
              MobileApplication.toLog("PhoneCallReceiver", "numberReceived code = " + signResult + " codeAccepted=" + codeAccepted);
            } catch (Exception e) {e.printStackTrace();}
            if(signResult == 0 || codeAccepted) {
              codeAccepted = true;
              MobileApplication.toLog("PhoneCallReceiver", "numberReceived codeAccepted=" + codeAccepted);
              mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  dropCall();
                  Intent hideWaitIntent = new Intent(Constants.HIDE_WAIT_LAYOUT);
                  hideWaitIntent.putExtra("cause", "2");
                  mContext.sendBroadcast(hideWaitIntent);
                }
              }, 500);
            } else {
              Intent addCodeIntent = new Intent(Constants.ADD_CODE_LAYOUT);
              mContext.sendBroadcast(addCodeIntent);
            }
          } catch (Exception e) {
            Intent addCodeIntent = new Intent(Constants.ADD_CODE_LAYOUT);
            mContext.sendBroadcast(addCodeIntent);
            MobileApplication.errorToLog(e);
          }
        }
      }).start();
  }

  /**
   * Reaches the hidden telephony binder through TelephonyManager's private getITelephony and calls
   * endCall on it reflectively. Any failure is only logged, so callers cannot tell whether the
   * call actually ended.
   */
  public static void dropCall() {
    try {
      TelephonyManager tm = (TelephonyManager)MobileApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
      Class c = Class.forName(tm.getClass().getName());
      Method m = c.getDeclaredMethod("getITelephony");
      m.setAccessible(true);
      ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
      telephonyService.getClass().getMethod("endCall").invoke(telephonyService); // Hang up the call (by reflection: gone from newer ITelephony).
      MobileApplication.toLog(TAG,"dropCall");
    } catch (Exception e) {
      MobileApplication.errorToLog(e);
    }
  }
}
