/*
 * Bound service that gives the sync framework the binder of one shared sync adapter. Each sync
 * pass reaches performSync, which queries the raw contacts that belong to the synced account and
 * collects them into a map from SYNC1 value to raw contact id. An exception during the pass is
 * logged and flagged as a database error in the SyncResult.
 */
package smile.m1project.contacts.contactbook.updatecontacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ContactsSyncAdapterService extends Service {
	private static final String TAG = "ContactsSAService";
	
	/**
	 * Static, and set to the given context's resolver again on each performSync call.
	 */
	private static ContentResolver mContentResolver;
	
	private static  class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
	    private Context mContext;

	    public SyncAdapterImpl(Context context) {
	        // true lets the base class answer initialize requests by marking the account syncable
	        // itself, without calling onPerformSync.
	        super(context, true);
	        mContext = context;
	    }

	    @Override
	    public void onPerformSync(Account account, Bundle extras, String authority,
	            ContentProviderClient provider, SyncResult syncResult) {
	        // Exceptions are logged and recorded in syncResult so a failed pass is reported.
	        try {
	            ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
	        } catch (Exception e) {
	            Log.e(TAG, "performSync failed", e);
	            syncResult.databaseError = true;
	        }
	    }
	}
	
	/**
	 * Created lazily by getSyncAdapter and shared by all bindings, so every client gets the same
	 * adapter, whose context is the service instance that first bound.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;

	public ContactsSyncAdapterService() {
	    super();
	}

	@Override
	public IBinder onBind(Intent intent) {
	    IBinder ret = null;
	    ret = getSyncAdapter().getSyncAdapterBinder();
	    return ret;
	}

	private SyncAdapterImpl getSyncAdapter() {
	    if (sSyncAdapter == null)
	        sSyncAdapter = new SyncAdapterImpl(this);
	    return sSyncAdapter;
	}
	
	private static void performSync(Context context, Account account, Bundle extras, String authority,
		    ContentProviderClient provider, SyncResult syncResult) {
		// sync key -> raw contact id of the account's existing contacts
		Map<String,Long> unmatched = new HashMap<String,Long>();
		
		mContentResolver = context.getContentResolver();
		
		Log.i(TAG, "performSync: " + account.toString());
		
		// Load the local contacts
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter( ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
				.build();
		Cursor cursor = mContentResolver.query(rawContactUri,
		    new String[]{BaseColumns._ID, ContactsContract.RawContacts.SYNC1},
		    null, null, null);
		
		try {
			while (cursor.moveToNext()) {
				// A repeated SYNC1 value keeps only the last raw id read, and rows with no SYNC1
				// all share the single null key.
				unmatched.put(cursor.getString(1), cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
