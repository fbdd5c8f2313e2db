/*
 * Keeps the app's contacts account and its phone-book data in step with the app's own contact
 * list. updateContacts runs on a new thread. It creates the account if none of the configured type
 * exists, then joins the app's contacts to device raw contacts by the "cursorId" detail, and
 * narrows that set to raw contacts that lack the app's own data row. The remaining methods each
 * send one batch to the contacts provider: addContact inserts the app's data row, updateStatus
 * puts a status on such rows, and the two IM methods add or remove a labelled Im row. Batch
 * failures are logged through MobileApplication rather than thrown.
 */
package smile.m1project.contacts.contactbook.updatecontacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Hashtable;

import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class AccountUpdates {
	
	/**
	 * The work runs off the caller's thread and the method returns as soon as the thread starts,
	 * so callers can neither wait for it nor see its outcome; mContext is used for the thread's
	 * whole life.
	 */
	public static void updateContacts(final Context mContext) {
		Thread update = new Thread(new Runnable() {
			public void run() {
				AccountManager manager = (AccountManager)mContext.getSystemService(Context.ACCOUNT_SERVICE);
		          Account[] List = manager.getAccountsByType(mContext.getResources().getString(R.string.account_type));
		    
		       	MobileApplication.toLog("updateContacts", "Account is not exist: " + (List == null || List.length == 0));
		          // addAccountExplicitly, with a null password and null extras, creates one
		          // account named account_name; when at least one account of the type already
		          // exists, nothing is added.
		          if(List == null || List.length == 0)
		     		manager.addAccountExplicitly(new Account(mContext.getString(R.string.account_name), mContext.getString(R.string.account_type)), null, null);
		       
		          // ids maps the integer held in a contact's "cursorId" detail to that contact;
		          // rwaIds maps a raw contact id to the app contact whose cursorId equals that raw
		          // contact's CONTACT_ID.
		          Hashtable<Integer, ContactInfo> ids = new Hashtable<Integer, ContactInfo>();
		  		  Hashtable<Integer, ContactInfo> rwaIds = new Hashtable<Integer, ContactInfo>();

		          try {
		  			for (ContactInfo contactInfo : MobileApplication.getInstance().getContacts()) {
		  				ContactInfo.Detail detail = contactInfo.getCustomDetail("cursorId");
		  				if(detail != null) {
		  					// A non-numeric cursorId makes parseInt throw, which lands in the
		  					// outer catch and ends the whole pass; two contacts with the same
		  					// cursorId leave only the later one in ids.
		  					ids.put(Integer.parseInt(detail.getValue().toString()), contactInfo);
		  				}
		  			}
		  			
		  			MobileApplication.toLog("updateContacts", "ids: " + ids);
		  			
		  			// Every raw contact on the device is read with no selection, so the pass grows
		  			// with the whole phone book.
		  			Cursor cur = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
		  					new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
		  			try {
		  				if (cur != null) {
		  					while (cur.moveToNext()) {
		  						int rawContactId = cur.getInt(0);
		  						// The lookup uses CONTACT_ID, not the raw id, so every raw contact
		  						// aggregated under a matched contact is collected: cursorId 42
		  						// with raw contacts 7 and 9 under contact 42 gives rwaIds {7, 9},
		  						// both mapped to that contact.
		  						ContactInfo contact = ids.get(cur.getInt(1));
		  						
		  						if (contact == null)
		  							continue;
		  					
		  						// Only the first contact stored for a raw id is kept.
		  						if (!rwaIds.containsKey(rawContactId))
		  							rwaIds.put(rawContactId, contact);
		  					}
		  				}
		  				
		  				MobileApplication.toLog("updateContacts", "rwaIds : " + rwaIds);
		  			} catch (Exception e) {
		  				MobileApplication.errorToLog(e);
		  			} finally {
		  				cur.close();
		  			}
		  			
		  			// All data rows on the device are scanned; only MIMETYPE decides anything, and
		  			// DATA1 is read just for the log line.
		  			Cursor mimecur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
		  					new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1}, null, null, null);
		  			try {
		  			if (mimecur != null) {
		  				while (mimecur.moveToNext()) {
		  					int rawContactId = mimecur.getInt(0);
		  					
		  					// raw contacts that already carry the app's own data row are dropped
		  					if(mimecur.getString(1).equals(mContext.getString(R.string.mime_type))) {
		  						MobileApplication.toLog("updateContacts", "mimetype rawContactId: " + rawContactId + " mime type: " + mimecur.getString(1) + " data: " + mimecur.getString(2));
		  						
		  						rwaIds.remove(rawContactId);
							} 
		  				}
		  			}
		  			
		  			// After this loop rwaIds holds the matched raw contacts that have no data row
		  			// of the app's mime type.
		  			MobileApplication.toLog("updateContacts", "mimetype rwaIds: " + rwaIds);
		  			} catch (Exception e) {
		  				MobileApplication.errorToLog(e);
		  			} finally {
		  				mimecur.close();
		  			}
				} catch (Exception e) {
					MobileApplication.errorToLog(e);
				}
			}
		});
		update.start();
	}
	
	/**
	 * Reads every data row of one raw contact through its entity directory. For each row of the
	 * app's mime type it queues two operations: a StatusUpdates insert keyed by that row's
	 * DATA_ID, and an update setting the same row's DATA3 to the contact_member text. All queued
	 * operations go to the provider in one batch.
	 */
	private static void updateStatus(Context context, int rawContactId) {
		Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
        Cursor c = context.getContentResolver().query(dataUri, new String[] {ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.RawContacts.Entity.MIMETYPE}, null, null, null);
       
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        try {
        	while (c.moveToNext()) {
        		MobileApplication.toLog("updateContactStatus", "mimetype rawContactId: " + rawContactId + " DATA_ID: " + c.getLong(0));
        		// An entity row with a null DATA_ID stands for the raw contact with no data row,
        		// so it is skipped.
        		if (!c.isNull(0)) {
        			String mimeType = c.getString(1);
        			
        			String status = context.getString(R.string.contact_member);
        			
        			MobileApplication.toLog("updateContactStatus", "mimetype rawContactId: " + rawContactId + " mime type: " + mimeType);
        			
        			if (mimeType.equals(context.getString(R.string.mime_type))) {
        				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.StatusUpdates.CONTENT_URI);
        				builder.withValue(ContactsContract.StatusUpdates.DATA_ID, Long.valueOf(c.getLong(0)));
        				builder.withValue(ContactsContract.StatusUpdates.STATUS, status);
        				// The provider resolves STATUS_LABEL and STATUS_ICON, which are resource
        				// ids, against the package named in STATUS_RES_PACKAGE; here that name is
        				// the account type string.
        				builder.withValue(ContactsContract.StatusUpdates.STATUS_RES_PACKAGE, context.getResources().getString(R.string.account_type));
        				builder.withValue(ContactsContract.StatusUpdates.STATUS_LABEL, R.string.app_name);
        				builder.withValue(ContactsContract.StatusUpdates.STATUS_ICON, R.drawable.ic_m1_launcher);
        				builder.withValue(ContactsContract.StatusUpdates.STATUS_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
        				ops.add(builder.build());
				        
				        ContentProviderOperation.Builder dataUpdate = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
				        // The row id is quoted into the selection, so only that one data row is
				        // updated; DATA3 is the same column addContact fills with the label.
				        dataUpdate.withSelection(ContactsContract.Data._ID + " = '" + c.getLong(0) + "'", null);
				        dataUpdate.withValue(ContactsContract.Data.DATA3, status);
				        ops.add(dataUpdate.build());
        			}
        		}
	        }
        	
        	try {
	       		context.getContentResolver().applyBatch("com.android.contacts", ops);
	       	} catch (Exception e) {
	       		MobileApplication.errorToLog(e);
	       	}
        } finally {
        	c.close();
        }   
	}
	
	/**
	 * Inserts one Im data row on the raw contact, with a custom protocol named by the app's mime
	 * type and the label "<account_call> <app_name>". Phone.TYPE, Phone.LABEL and Phone.NUMBER
	 * share the DATA2, DATA3 and DATA1 columns with Im's own TYPE, LABEL and DATA, so the values
	 * land in the Im fields. Each call adds a new row, so repeated calls give duplicates.
	 */
	public static void updateIMContactField(Context context, int rawContactId) {
        String label = context.getString(R.string.account_call) + " " + context.getString(R.string.app_name);
        
		ContentValues values = new ContentValues(); 
        values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId); 
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE); 
        // Type 0 is the custom type, which makes the contacts app show LABEL; protocol -1 likewise
        // selects CUSTOM_PROTOCOL.
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0); 
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, label); 
        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1); 

        values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, context.getString(R.string.mime_type));
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, context.getString(R.string.app_name));
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        ops.add(ContentProviderOperation
        		.newInsert(ContactsContract.Data.CONTENT_URI)
        		.withValues(values)
        		.build());
        try {
        	context.getContentResolver().applyBatch("com.android.contacts", ops);
        } catch (Exception e) {
        	MobileApplication.errorToLog(e);
		}
	}
	
	/**
	 * Deletes only Im rows of this raw contact whose LABEL equals the given label.
	 */
	public static void removeIMContactField(Context context, int rawContactId, String label) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        // To undo updateIMContactField, pass its "<account_call> <app_name>" label. The values are
        // bound as selection arguments, and when no row matches, nothing is deleted.
        ops.add(ContentProviderOperation
        		.newDelete(ContactsContract.Data.CONTENT_URI)
        		.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and "
                        + ContactsContract.Data.MIMETYPE + "=? and "
                        + ContactsContract.CommonDataKinds.Im.LABEL + " = ?",
                new String[]{
                        String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                        label
                }).build());
        try {
        	context.getContentResolver().applyBatch("com.android.contacts", ops);
        } catch (Exception e) {
        	MobileApplication.errorToLog(e);
		}
	}
	
	/**
	 * Inserts the app's own data row on the raw contact: DATA1 holds the account_token string, and
	 * DATA2 and DATA3 hold the label, with DATA3 later overwritten by updateStatus. This row's
	 * mime type is what updateContacts looks for when it decides that a raw contact is already
	 * covered.
	 */
	private static void addContact(Context context, ContactInfo contactInfo, int rawContactId) {
		MobileApplication.toLog("updateContacts", "addContact contactInfo: " + contactInfo + " raw_contactId: " + rawContactId);
		String label = context.getString(R.string.account_call) + " " + context.getString(R.string.app_name);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type))
                .withValue(ContactsContract.Data.DATA1, context.getString(R.string.account_token))
                .withValue(ContactsContract.Data.DATA2, label)
                .withValue(ContactsContract.Data.DATA3, label)
                .build());
        
        ContentResolver cr = context.getContentResolver();
        
        try {
        	// res holds one result per operation, so the logged length is 1 when the batch
        	// succeeds.
        	ContentProviderResult[] res = cr.applyBatch("com.android.contacts", ops);
        	MobileApplication.toLog("updateContacts", "addContact ContentProviderResult 1: " + res.length);
	    } catch (Exception e) {
	    	MobileApplication.errorToLog(e);
		}
	}
	
}
