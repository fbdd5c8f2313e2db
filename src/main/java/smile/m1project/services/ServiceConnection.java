/*
 * Placeholder whose two connection callbacks accept the service details and do nothing.
 */
package smile.m1project.services;

import android.content.ComponentName;
import android.os.IBinder;

public class ServiceConnection {

    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    public void onServiceDisconnected(ComponentName name) {
    }

}
