/*
 * Handles SEND_REGISTRATION_CODE broadcasts. The "code" extra, with every "+" removed, must parse
 * as a long; otherwise an alert is shown and processing stops. A valid code is forwarded in a
 * HIDE_WAIT_LAYOUT broadcast limited to this app's package, with cause "2", and the current call
 * is hung up. A missing or empty code only hides the wait layout.
 */
package smile.m1project.activities.registration.phoneregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.client.Constants;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.registration.phoneregistration.PhoneRegistrationHelper;

public class PhoneRegistrationBroadcastReceiver extends BroadcastReceiver {
  private PhoneRegistrationHelper phoneRegistrationHelper;
  private String TAG = "PhoneRegistrationBroadcastReceiver";

  public PhoneRegistrationBroadcastReceiver(PhoneRegistrationHelper phoneRegistrationHelper) {
    this.phoneRegistrationHelper = phoneRegistrationHelper;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    MobileApplication.toLog(TAG, "action=" + action);
    if (Constants.SEND_REGISTRATION_CODE.equals(action)) {
      String number = intent.getStringExtra("code");
      MobileApplication.toLog(TAG, "SMS_CODE_RECEIVED number=" + number);

      if (number != null && number.length() > 0) {
        // For example, "+12345" becomes "12345" and parses, while "12a45" fails. The forwarded
        // extra is this stripped string, not the parsed long.
        number = number.replace("+", "");
        try {
          long i = Long.parseLong(number);
          MobileApplication.toLog(TAG, "SMS_CODE_RECEIVED i=" + i);
        } catch (Exception e) {
          try {
            MobileApplication.errorToLog(e);
            MobileApplication.showAlert(context, context.getString(R.string.reg4_label0), context.getString(R.string.alert_dialog_title2));
          } catch (Exception ee) {
            MobileApplication.errorToLog(ee);
          }
          return;
        }

        try {
          Intent hideWaitIntent = new Intent(Constants.HIDE_WAIT_LAYOUT);
          // setPackage restricts delivery to this app's receivers; the empty-code broadcast below
          // sets no package.
          hideWaitIntent.setPackage(context.getPackageName());
          hideWaitIntent.putExtra("cause", "2");
          hideWaitIntent.putExtra("code", number);
          context.sendBroadcast(hideWaitIntent);
          PhoneCallReceiver.dropCall();

        } catch (Exception e) {
          MobileApplication.errorToLog(e);
        }
      } else {
        context.sendBroadcast(new Intent(Constants.HIDE_WAIT_LAYOUT));
      }
    }
  }
}
