/*
 * Detects MIUI by reading the ro.miui.ui.version.name system property. It then checks whether the
 * app may auto-start and draw overlay windows. If a check fails, it shows a dialog on the
 * activity's UI thread, and the dialog's positive button opens the matching permission screen. The
 * constructor takes the activity from ClientSingleton, records which of four version names the
 * property matched, and reads two flag bit masks from ApplicationInfo by reflection. The two
 * public check methods test the app's ApplicationInfo flags against those masks, so both depend on
 * state set in the constructor.
 */
package smile.android.api.util.permissions;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;

public class MIUIHelper {

    private final String TAG = "MiUIHelper";

    /**
     * Action of the intents aimed at the security-center package; the auto-start intent also uses
     * it but sets an explicit class as well.
     */
    private final String ACTION_APP_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR";

    private final String SECURITYCENTER = "com.miui.securitycenter";

    /**
     * Names of ApplicationInfo fields that getApplicationInfoFileds searches for,
     * case-insensitively; their int values become BIT_FLOATING_WINDOW and BIT_DISABLE_AUTOSTART.
     */
    private final String FLAG_FLOATING_WINDOW = "FLAG_SHOW_FLOATING_WINDOW";

    private final String FLAG_AUTO_REBOOT = "FLAG_DISABLE_AUTOSTART";

    /**
     * Mask read from ApplicationInfo at construction; it stays 0 when no field of that name exists
     * or reading it fails, and then no flag bit can match.
     */
    private int BIT_FLOATING_WINDOW;

    /**
     * Like the floating-window mask; while it is 0, flags & 0 is always 0, so isAutoRebootAllowed
     * returns true and no auto-start dialog appears.
     */
    private int BIT_DISABLE_AUTOSTART;

    /**
     * Activity captured at construction and used for ApplicationInfo, system services, starting
     * settings screens and running dialogs on its UI thread.
     */
    private Activity context;

    /**
     * App-op code passed to AppOpsManager.checkOp through reflection when checking overlay
     * permission.
     */
    private final int OP_SYSTEM_ALERT_WINDOW = 24;
    /**
     * Returned by getSystemProperty when running getprop fails; isMIUI treats it the same as an
     * empty result.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * At most one of these is true, because each compares the same property value against a
     * different name; for example "V8" sets only mIsMIUI_V8, and "V12" leaves all four false.
     */
    private boolean mIsMIUI_V5;
    private boolean mIsMIUI_V6;
    private boolean mIsMIUI_V7;
    private boolean mIsMIUI_V8;

    public MIUIHelper() {
        this.context = ClientSingleton.getClassSingleton().getContext();
        // getprop runs once here and the value is reused for all four checks; "UNKNOWN" or null
        // matches none of them.
        String miuiVersion = getSystemProperty();
        mIsMIUI_V5 = isMiUIVX(miuiVersion, "V5");
        mIsMIUI_V6 = isMiUIVX(miuiVersion, "V6");
        mIsMIUI_V7 = isMiUIVX(miuiVersion, "V7");
        mIsMIUI_V8 = isMiUIVX(miuiVersion, "V8");

        if (mIsMIUI_V5) {
            ClientSingleton.toLog(TAG, "this is MIUI 5");
        } else if (mIsMIUI_V6) {
            Log.d(TAG, "this is MIUI 6");
        } else if (mIsMIUI_V7) {
            Log.d(TAG, "this is MIUI 7");
        } else if (mIsMIUI_V8) {
            Log.d(TAG, "this is MIUI 8");
        }

        // Fills the two masks used by isAutoRebootAllowed and isFloatWindowOpAllowed; before this
        // call both are 0.
        getApplicationInfoFileds();
    }

    /**
     * Spawns a getprop process on every call; null from readLine on empty output counts as empty,
     * because TextUtils.isEmpty treats null as empty.
     */
    private static boolean isMIUI() {
        String miuiVersion = getSystemProperty();
        return !TextUtils.isEmpty(miuiVersion) && !UNKNOWN.equals(miuiVersion);
    }

    /**
     * Needs both a device identity match and a non-empty version property. The identity matches
     * when the manufacturer or brand equals "xiaomi" ignoring case, or the model starts with "mi".
     * A matching brand without the MIUI property therefore returns false.
     */
    public static boolean isXiaomiPhone() {
        String shortModel = Build.MODEL.substring(0, 2);
        String manu = Build.MANUFACTURER;
        String brand = Build.BRAND;

        return (((! TextUtils.isEmpty(manu)) && (manu.equalsIgnoreCase("Xiaomi"))) ||
                ((! TextUtils.isEmpty(shortModel)) && (shortModel.equalsIgnoreCase("Mi"))) ||
                ((! TextUtils.isEmpty(brand)) && (brand.equalsIgnoreCase("xiaomi")))) &&
                (isMIUI());
    }

    /**
     * Shows the dialog only when the disable-autostart bit is set in the app's flags; otherwise it
     * does nothing.
     */
    public void checkForAutostartPermission() {
        if (!this.isAutoRebootAllowed()) {
            this.autostartAlertDialog();
        }
    }

    /**
     * Returns false only when a bit of BIT_DISABLE_AUTOSTART is set in the app's flags.
     */
    private boolean isAutoRebootAllowed() {
        int flags = context.getApplicationInfo().flags;

        if ((flags & BIT_DISABLE_AUTOSTART) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Shows the overlay dialog only when isSystemAlertPermissionGranted returns false.
     */
    public void checkFloatWindowOpPermission() {
        if (!this.isSystemAlertPermissionGranted()) {
            this.systemAlertWindowsDialog();
        }
    }

    /**
     * Below API 23, overlays count as granted with no check. From API 23, Settings.canDrawOverlays
     * decides, and if that method is missing at runtime the version-specific op check is used
     * instead.
     */
    private boolean isSystemAlertPermissionGranted() {
        boolean result = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            result = android.provider.Settings.canDrawOverlays(this.context);
        } catch (NoSuchMethodError exception) {
            result = this.isFloatWindowOpAllowed();
        }

        return result;
    }

    /**
     * Picks the check by detected version. V5 tests the BIT_FLOATING_WINDOW bit. V6 asks
     * AppOpsManager on API 19 and above. Other versions on API 23 and above call checkOp through
     * reflection. Anything else tests bit 27 of the flags. Every failure leaves the default false.
     */
    private boolean isFloatWindowOpAllowed() {
        boolean floating_op = false;
        if (mIsMIUI_V5) {
            int flags = context.getApplicationInfo().flags;
            int flag = flags & BIT_FLOATING_WINDOW;
            // flag2 and op are only logged; the V5 result depends on flag alone.
            int flag2 = flags & (1 << 27);
            boolean op = checkOp(context, OP_SYSTEM_ALERT_WINDOW);
            Log.d(TAG, "flags:" + flags +
                    ", flag:" + flag +
                    ", flag2:" + flag2 +
                    ", op:" + op);

            // Granted when any masked bit is set; a zero mask always gives false here.
            floating_op = flag > 0;
        } else if (mIsMIUI_V6) {
            if(Build.VERSION.SDK_INT >= 19) {
                floating_op = checkOp(this.context, this.OP_SYSTEM_ALERT_WINDOW);
            } else {
                int flags = context.getApplicationInfo().flags;
                int flag = flags & (1 << 27);
                floating_op = flag == 1;
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                AppOpsManager manager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
                Class clazz = AppOpsManager.class;
                // checkOp(int, int, String) is invoked through reflection. Outside a binder
                // transaction, Binder.getCallingUid returns this process's own uid.
                Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                Integer result = (Integer) method.invoke(
                        manager, this.OP_SYSTEM_ALERT_WINDOW,
                        Binder.getCallingUid(),
                        this.context.getPackageName());

                // Only MODE_ALLOWED counts as granted; every other mode gives false.
                floating_op = result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // only for android lower than M
            int flags = context.getApplicationInfo().flags;
            int flag = flags & (1 << 27);
            floating_op = flag == 1;
        }
        return floating_op;
    }

    /**
     * Used by the V5 and V6 paths. It returns true only when the reflective checkOp returns
     * MODE_ALLOWED. Any exception is logged and yields false, as does an API level below 19.
     */
    private boolean checkOp(Context context, int op) {
        if(Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method method = null;
            try {
                method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                return ((int) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName())) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.e(TAG,"Below API 19 cannot invoke!");
        }
        return false;
    }

    /**
     * Runs getprop as a child process and returns only the first line of its output, which is null
     * when there is no output. The finally block closes the reader and destroys the process on
     * both the normal and the IOException path, including after the early return of UNKNOWN.
     */
    private static String getSystemProperty() {
        String line;
        BufferedReader input = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
        } catch (IOException ex) {
            Log.e("MIUIHelper", ex.toString());
            return UNKNOWN;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

    /**
     * Exact match ignoring case, so "v7" matches "V7" but "V7.5" does not; null or empty input
     * gives false.
     */
    private boolean isMiUIVX(String ro, String version) {
        return TextUtils.isEmpty(ro) ? false : ro.equalsIgnoreCase(version);
    }

    /**
     * Scans every declared field of ApplicationInfo, makes each accessible, and stores the int
     * value of the two fields whose names match the flag constants. The class object passed to
     * getInt is ignored by reflection for static fields. Any read error is logged and leaves the
     * mask unchanged.
     */
    private void getApplicationInfoFileds() {
        Field[] fields = ApplicationInfo.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            String name = field.getName();
            if (name.equalsIgnoreCase(FLAG_FLOATING_WINDOW)) {
                try {
                    BIT_FLOATING_WINDOW = field.getInt(ApplicationInfo.class);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                Log.e(TAG, "Bit_Floating_Window:" + BIT_FLOATING_WINDOW);
            } else if (name.equalsIgnoreCase(FLAG_AUTO_REBOOT)) {
                try {
                    BIT_DISABLE_AUTOSTART = field.getInt(ApplicationInfo.class);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                Log.d(TAG, "Bit_Auto_Reboot:" + BIT_DISABLE_AUTOSTART);
            }
        }
    }

    /**
     * For V5, opens the standard app-details screen, but only if something resolves it. Other
     * versions try the security-center AppPermissionsEditorActivity first and otherwise start
     * PermissionsEditorActivity without a resolve check. Request code 7575 routes each result to
     * the activity's onActivityResult.
     */
    public void openPermissionSettingsActivity()
    {
        if(this.mIsMIUI_V5)
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.context.getPackageName(), null);
            intent.setData(uri);

            if(SystemAlertPermission.isIntentAvailable(this.context, intent))
            {
                this.context.startActivityForResult(intent, 7575);
            }
        }
        else
        {
            Intent intent = new Intent(ACTION_APP_PERM_EDITOR);
            intent.putExtra("extra_pkgname", this.context.getPackageName());
            intent.setClassName(SECURITYCENTER, "com.miui.permcenter.permissions.AppPermissionsEditorActivity");

            if(SystemAlertPermission.isIntentAvailable(this.context, intent)) {
                this.context.startActivityForResult(intent, 7575);
            } else {
                intent.setClassName(SECURITYCENTER, "com.miui.permcenter.permissions.PermissionsEditorActivity");
                this.context.startActivityForResult(intent, 7575);
            }
        }


    }

    /**
     * Builds an explicit auto-start intent. V5 targets the settings package and passes the app's
     * uid. All other versions, including undetected ones, target the security-center auto-start
     * activity with the package name. Any start failure goes to ClientApplication.errorToLog.
     */
    private void openMiuiAutoStartPermissionActivity() {
        Intent intent = new Intent(ACTION_APP_PERM_EDITOR);

        if(mIsMIUI_V5) {
            PackageInfo applicationInfo = null;
            try {
                applicationInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            intent.putExtra("extra_package_uid", applicationInfo.applicationInfo.uid);
        } else if(mIsMIUI_V6 || mIsMIUI_V7 || mIsMIUI_V8){
            intent.setClassName(SECURITYCENTER, "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", this.context.getPackageName());
        } else {
            intent.setClassName(SECURITYCENTER, "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", this.context.getPackageName());
        }
        try {
            this.context.startActivity(intent);
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
    }

    /**
     * Runs on the activity's UI thread, where dialogs must be shown. When skipProtectedAppsMessage
     * is false it shows the dialog, and each checkbox toggle saves its state at once. When the
     * setting is true, the dialog is skipped once and the setting is reset to false, so the next
     * check shows it again.
     */
    private void autostartAlertDialog(){
        this.context.runOnUiThread(new Runnable(){
            public void run(){
                if(!ClientSettings.getBoolean("skipProtectedAppsMessage", false)) {

                    LinearLayout checkBoxLayout = new LinearLayout(context);
                    checkBoxLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    AppCompatCheckBox dontShowMessageCheckbox = new AppCompatCheckBox(context);
                    checkBoxLayout.addView(dontShowMessageCheckbox);

                    // A gravity value of 1 is Gravity.CENTER_HORIZONTAL, which centres the
                    // checkbox.
                    checkBoxLayout.setGravity(1);

                    dontShowMessageCheckbox.setText(context.getString(R.string.hu_checkbox));
                    dontShowMessageCheckbox.setButtonDrawable(ContextCompat.getDrawable(context, R.drawable.pref_checkbox));
                    dontShowMessageCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            ClientSettings.setParameter("skipProtectedAppsMessage", isChecked);
                        }
                    });

                    // The localized message is joined into the format string, %s becomes the app
                    // name, and %n adds a platform line separator.
                    AlertDialog autoStartDialog = new AlertDialog.Builder(context, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                            .setTitle(context.getString(R.string.miui_autostart_title))
                            .setView(checkBoxLayout)
                            .setMessage(String.format(
                                    "%s " + context.getString(
                                            R.string.miui_autostart_message) + " %n",
                                            context.getString(R.string.app_name)))
                            .setPositiveButton(context.getString(R.string.location_service_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openMiuiAutoStartPermissionActivity();
                                }
                            })

                            .setNegativeButton(R.string.location_service_no, null)
                            .create();

                    // Gives the negative button wrap-content size with alertdialog_margin on its
                    // left and right. This is done in onShow because the dialog's buttons are only
                    // reliably available once it is shown.
                    autoStartDialog.setOnShowListener( new DialogInterface.OnShowListener(){
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button nbutton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                            LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int extraMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                            positiveButtonLL.setMargins(extraMargin, 0, extraMargin, 0);
                            nbutton.setLayoutParams(positiveButtonLL);
                        }
                    });

                    // Touching outside dismisses the dialog with no action; the checkbox state is
                    // already saved by then.
                    autoStartDialog.setCanceledOnTouchOutside(true);
                    autoStartDialog.show();
                } else {
                    ClientSettings.setParameter("skipProtectedAppsMessage", false);
                }
            }

        });
    }

    /**
     * Same layout as the auto-start dialog but without a checkbox or skip setting, so it appears
     * on every failed check. Its positive button opens the permission settings and logs any
     * exception.
     */
    private void systemAlertWindowsDialog(){
        this.context.runOnUiThread(new Runnable(){
            public void run(){

                AlertDialog oSystemAlertWindow_AlertDialog = new AlertDialog.Builder(context, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                    .setTitle(context.getString(R.string.app_name))
                    .setMessage(R.string.popup_windows_permition_m1)
                    .setPositiveButton(context.getString(R.string.location_service_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                openPermissionSettingsActivity();
                            } catch (Exception e) {
                                ClientApplication.errorToLog(e);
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
                        int extraMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        positiveButtonLL.setMargins(extraMargin, 0, extraMargin, 0);
                        nbutton.setLayoutParams(positiveButtonLL);
                    }
                });

                oSystemAlertWindow_AlertDialog.setCanceledOnTouchOutside(true);
                oSystemAlertWindow_AlertDialog.show();
            }

        });
    }
}
