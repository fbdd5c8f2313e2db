package smile.android.api.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device checks for the battery and background-start limits that some vendors add on top of
 * Android's own.
 */
public class BatteryOptimization {

    private static final String MIUI_SECURITY_CENTER = "com.miui.securitycenter";

    /**
     * True on Xiaomi's MIUI, told by its security centre app, which holds MIUI's autostart and
     * floating-window switches. From Android 11 on the manifest must name that package in
     * queries for it to be seen.
     */
    public static boolean isMiui(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MIUI_SECURITY_CENTER, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
