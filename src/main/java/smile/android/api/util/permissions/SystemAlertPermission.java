/*
 * Checks and requests permission to draw over other apps. checkSystemAlertPermission stores the
 * given activity in a static field, and on API 23 or above without overlay permission it shows a
 * dialog on that activity's UI thread. The dialog's positive button sends devices that
 * BatteryOptimization.isMiui accepts to MIUIHelper's permission screen, and all others to the
 * standard overlay settings screen. isSystemAlertPermissionGranted and isIntentAvailable are
 * independent checks, and MIUIHelper also calls isIntentAvailable.
 */
package smile.android.api.util.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.List;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;

public class SystemAlertPermission {

    /**
     * Activity from the latest checkSystemAlertPermission call; the dialog code reads it, and it
     * stays until the next call replaces it.
     */
    private static Activity context;

    /**
     * Below API 23 this returns true with no check. Otherwise Settings.canDrawOverlays decides,
     * and a missing method counts as not granted, whereas MIUIHelper falls back to an app-op check
     * in that case.
     */
    public static boolean isSystemAlertPermissionGranted(Context context)
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            result = android.provider.Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError exception) {
            result = false;
        }

        return result;
    }

    public static void checkSystemAlertPermission(Activity context) {

        // Creates and prints an exception only to log a stack trace carrying the overlay state of
        // the activity stored by the previous call. Catching Throwable means no error from that
        // call stops the method, such as a null activity on the first call or a missing method
        // below API 23.
        try {
            throw new Exception("checkSystemAlertPermission Settings.canDrawOverlays=" + android.provider.Settings.canDrawOverlays(SystemAlertPermission.context));
        } catch(Throwable e){
            e.printStackTrace();
        }


        // Stored before the check so that the dialog runnable uses this activity.
        SystemAlertPermission.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(!android.provider.Settings.canDrawOverlays(SystemAlertPermission.context)) {
                checkPopupWithDialog();
            }
        }
    }

    /*** Dialog ***/

    private static void checkPopupWithDialog() {
        // Builds and shows the dialog on the stored activity's UI thread; it is reached only after
        // canDrawOverlays returned false.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout checkBoxLayout = new LinearLayout(context);
                checkBoxLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AppCompatCheckBox dontShowMessageCheckbox = new AppCompatCheckBox(context);
                checkBoxLayout.addView(dontShowMessageCheckbox);

                checkBoxLayout.setGravity(1);

                dontShowMessageCheckbox.setText(context.getString(R.string.hu_checkbox));
                dontShowMessageCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Each toggle stores its state under skipLocationService immediately.
                        ClientSettings.setParameter("skipLocationService", isChecked);
                    }
                });

                AlertDialog oSystemAlertWindow_AlertDialog = new AlertDialog.Builder(context, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                        .setTitle(context.getString(R.string.app_name))
                        .setMessage(R.string.popup_windows_permition_m1)
                        .setView(checkBoxLayout)
                        .setPositiveButton(context.getString(R.string.location_service_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A new MIUIHelper takes its activity from ClientSingleton, not
                                // from this class's stored field, and its exceptions are only
                                // printed.
                                if(BatteryOptimization.isMiui(context)){
                                    MIUIHelper miuiHelper = new MIUIHelper();
                                    try {
                                        miuiHelper.openPermissionSettingsActivity();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // The package: URI scopes the standard overlay screen to
                                        // this app. The screen starts only if an activity resolves
                                        // it, and its result returns under request code 7575.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivityForResult(intent, 7575);
                                        }
                                    } catch (Exception e) {
                                        ClientApplication.errorToLog(e);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(context.getString(R.string.location_service_no), null)
                        .create();

                oSystemAlertWindow_AlertDialog.setOnShowListener( new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button nbutton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The margin comes from the stored activity's resources, whereas
                        // MIUIHelper's dialogs read it through ClientSingleton.
                        int extraMargin = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        positiveButtonLL.setMargins(extraMargin, 0, extraMargin, 0);
                        nbutton.setLayoutParams(positiveButtonLL);
                    }
                });

                oSystemAlertWindow_AlertDialog.setCanceledOnTouchOutside(true);
                oSystemAlertWindow_AlertDialog.show();
            }

        });
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY, meaning it accepts
     * CATEGORY_DEFAULT as implicit startActivity calls require; an empty result list gives false.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }
}
