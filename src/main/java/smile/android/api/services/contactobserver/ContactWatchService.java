/*
 * Registers a content observer on the contacts URI in onCreate and removes it in onDestroy. Each
 * change it sees triggers a phone-book upload when a client connector exists. START_STICKY asks
 * the system to recreate the service after it is killed.
 */
package smile.android.api.services.contactobserver;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import smile.android.api.client.ClientSingleton;
import smile.android.api.contactbook.ContactBookPhones;

/**
 * Watches the phone book while it runs; a change sends the phone book to the server again.
 */
public class ContactWatchService extends Service {

    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler on the main looper makes onChange run on the main thread.
        observer = new ContentObserver(new Handler(getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                ClientSingleton.toLog("ContactWatchService", "contacts changed");
                // Changes seen while no connector exists are dropped, not queued for later.
                if (ClientSingleton.getClientConnector() != null)
                    ContactBookPhones.uploadContactBookPhones(ContactWatchService.this, "", true);
            }
        };
        // Passing true also reports changes to URIs below Contacts.CONTENT_URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super, so the observer is no longer called once the service is gone.
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
