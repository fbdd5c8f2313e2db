/*
 * Bound service whose onBind returns null, so any client binding to it receives no binder.
 */
package smile.m1project.contacts.contactbook.updatecontacts.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
