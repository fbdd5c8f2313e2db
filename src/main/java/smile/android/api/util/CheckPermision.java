/*
 * Static helpers that check device permissions and settings through AppOpsManager, Settings and
 * PackageManager, and open the matching system settings screen for notifications and overlays.
 * isNotificationEnabled and checkPopupWithDialog get an activity from ClientSingleton;
 * checkPopupWithDialog prefers Foreground.currentResumedActivity. Both post their work to that
 * activity's UI thread. isSystemAlertPermissionGranted falls back to isMiuiFloatWindowOpAllowed
 * when Settings.canDrawOverlays is not available at runtime. PHONE_MODEL is a public static
 * mutable field that starts at UNKNOWN.
 */
package smile.android.api.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Foreground;

public class CheckPermision {
    /**
     * Device-kind codes meant for PHONE_MODEL; they are plain mutable statics, so any caller can
     * reassign them.
     */
    public static int UNKNOWN = 0;
    public static int IS_MIUI_PHONE = 1;
    public static int IS_HUAWEI_PHONE = 2;
    public static int PHONE_MODEL = UNKNOWN;


    /**
     * Reads the post-notification app-op for this package and uid by reflection and logs whether
     * it equals MODE_ALLOWED. It then opens the app's notification settings on API 21 and up, or
     * the app details screen on API 19. It returns without doing anything when the app-ops service
     * is unavailable.
     */
    public static void isNotificationEnabled(){
        // ClientSingleton must already hold an activity, because runOnUiThread and startActivity
        // are called on it.
        final Activity context = ClientSingleton.getClassSingleton().getContext();
        if (context.getSystemService(Context.APP_OPS_SERVICE) == null) {
            return ;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientSingleton.toLog("isNotificationEnabled", "AppOpsManager=" + context.getSystemService(Context.APP_OPS_SERVICE));
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();

                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class appOpsClass = null;

                try {
                    // OP_POST_NOTIFICATION and checkOpNoThrow(int, int, String) are looked up by
                    // reflection. Any failure here jumps to the catch below, so it is logged and
                    // no settings screen is opened.
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    // The field is static, so Field.get ignores its argument.
                    int value = (int) opPostNotificationValue.get(Integer.class);
                    // checkOpNoThrow reports a mode constant instead of throwing; the comparison
                    // with MODE_ALLOWED is only written to the log.
                    int enabled  = (int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
                    ClientSingleton.toLog("isNotificationEnabled", "enabled =" + (enabled == AppOpsManager.MODE_ALLOWED));

                    // API 21 and up use the per-app notification settings action with package and
                    // uid extras, exactly API 19 uses the app details screen, and other levels
                    // open nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", context.getPackageName());
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        context.startActivity(intent);
                    }else if  (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }
        });
    }


    /**
     * From API 19 the LOCATION_MODE setting is read. If it is missing, the error is logged and
     * locationMode stays 0, which equals LOCATION_MODE_OFF, so false is returned. Below API 19 a
     * non-empty allowed-providers list counts as enabled.
     */
    public static boolean isLocationEnabled(Context context)
    {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            }
            catch (Settings.SettingNotFoundException e)
            {
                ClientApplication.errorToLog(e);
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }
        else
        {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }
    /**
     * Logs the pre-API-23 flag through errorToLog by wrapping it in an exception. It then shows an
     * alert on the UI thread with a checkbox and a button that opens the overlay-permission screen
     * for this package.
     */
    private static void checkPopupWithDialog() {
        boolean lower = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

        try {
            throw new Exception("(Build.VERSION.SDK_INT < Build.VERSION_CODES.M )=" + lower);
        }
        catch (Exception e) {
            ClientApplication.errorToLog(e);
            // The resumed activity is used when there is one, so the dialog attaches to the
            // visible screen; otherwise the singleton's activity is used.
            final Activity context = Foreground.currentResumedActivity != null ? Foreground.currentResumedActivity : ClientSingleton.getClassSingleton().getContext();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    AppCompatCheckBox appCompatCheckBox = new AppCompatCheckBox(context);
                    linearLayout.addView(appCompatCheckBox);
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    appCompatCheckBox.setText(context.getString(R.string.hu_checkbox));

                    appCompatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Every toggle writes the checked state under skipLocationService, so
                            // unticking stores false rather than removing the entry.
                            ClientSettings.setParameter("skipLocationService", isChecked);
                        }
                    });
                    // The dialog theme is resolved by name at runtime through getResourceIdByName.
                    new AlertDialog.Builder(context, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                            .setTitle(context.getString(R.string.app_name))
                            .setMessage(R.string.popup_windows_permition_m1)
                            .setView(linearLayout)
                            .setPositiveButton(context.getString(R.string.location_service_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Settings.canDrawOverlays(context);
                                    }
                                    // The overlay-permission intent targets this package through a
                                    // package: URI. Request code 7575 is what the activity's
                                    // onActivityResult receives, and a failed launch is only
                                    // logged.
                                    final String packageName = context.getPackageName();
                                    final Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + packageName));
                                    try {
                                        context.startActivityForResult(intent, 7575);
                                    }catch (Exception e){
                                        ClientApplication.errorToLog(e);
                                    }

                                }
                            })
                            .setNegativeButton(context.getString(R.string.location_service_no), null)
                            .create()
                            .show();
                }
            });
        }

    }

    /**
     * Below API 23 overlays need no grant, so the result is true. From API 23 canDrawOverlays
     * decides, and if that method is missing at runtime the app-op check below is used instead.
     */
    private static boolean isSystemAlertPermissionGranted(Context context) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            // pre Android 6.0 -> allow drawing
            return true;
        }

        try {
            return Settings.canDrawOverlays(context);
        }
        catch (NoSuchMethodError error) {
            return isMiuiFloatWindowOpAllowed(context);
        }
    }


    public static boolean isMiuiFloatWindowOpAllowed(Context context) {
        /* From Android 6.0 the system alert window op is checked through
         * the hidden AppOpsManager.checkOp method; before that the
         * floating window flag of the application info is tested.
         */
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ){
            try{
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int value = 24; // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                Method m = AppOpsManager.class.getMethod("checkOp",int.class,int.class,String.class);
                // The op is checked for Binder.getCallingUid(), which is this process's own uid
                // outside an incoming binder call, together with the app's package. Any reflection
                // or security failure prints the stack trace and gives false.
                int result = (Integer)m.invoke(manager, value, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }else {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // Below API 23 the answer is whether bit 27 of the application flags is set; for
            // example, flags 0x08000000 give true and 0 gives false.
            int result = applicationInfo.flags & (1<<27);
            return result != 0;
        }
    }
    /**
     * Returns true when the package manager resolves at least one default activity for the
     * hard-coded component class, meaning that component is installed. Any exception gives false.
     */
    private static boolean isMiuiCallable(Context context) {
        try {
            Intent miuiAutoStartIntent = new Intent();
            miuiAutoStartIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            int autoStart = context.getPackageManager().queryIntentActivities(miuiAutoStartIntent, PackageManager.MATCH_DEFAULT_ONLY).size();
            return autoStart > 0;
        }catch (Exception e){

            return false;
        }

    }
}
