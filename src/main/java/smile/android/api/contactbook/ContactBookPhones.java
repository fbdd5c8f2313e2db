/*
 * Reads the device address book through ContentResolver queries and turns contacts into
 * ContactInfo objects, whose phones and emails are stored as custom details keyed by type strings
 * such as "Mobile" or "BusinessEmail". The bulk path runs on a pooled thread and works in this
 * order: it filters contacts by a name prefix, attaches phone rows, then email rows, adds contacts
 * that have only an email and pass the mask, stores avatar files, publishes the list to
 * ClientSingleton.phoneList and may upload it. The other public methods find a single contact by
 * lookup URI or by phone number, or delete the contacts matched by a number. getPhoneTypeKey,
 * getEmailTypeKey and getType translate between Android type constants and those key strings. The
 * static started flag makes a second bulk call return at once while a load is still queued or
 * running.
 */
package smile.android.api.contactbook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;

public class ContactBookPhones 
{
	/**
	 * Set before the background task is queued and cleared on each exit path of that task: the
	 * empty-cursor return, the no-match return, and the end of run() after the outer catch.
	 */
	private static boolean started = false;
	
	/**
	 * Refreshes ClientSingleton.phoneList without uploading. The work is asynchronous, so the list
	 * is not ready when this returns.
	 */
	public static void getContactBookPhones(final Context context, final String contactNameMask)
	{
		uploadContactBookPhones(context, contactNameMask, false);
	}
	
	/**
	 * Same load as getContactBookPhones. With sendContactMode true the finished list is also
	 * passed to the client connector's uploadContacts.
	 */
	public static void uploadContactBookPhones(final Context context, final String contactNameMask, final boolean sendContactMode)
	{
		// A call made while a load is in progress is dropped, not queued, so its mask and mode are
		// lost.
		if(started)
		{
			return;
		}
		
		// Raised before execute() so that calls arriving while the task waits in the pool are
		// rejected too.
		started = true;
		EventThreadPoolManager.getInstance().execute(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				try 
				{
					ClientSingleton.toLog("ContactBookPhones_tag", "getContactBookPhones start");
					
					long startTime = System.currentTimeMillis();
					
					// Both collections hold the same ContactInfo objects. The list keeps query
					// order for publishing, and the table indexes them by contact _ID because
					// phone and email rows carry only CONTACT_ID.
					List<ContactInfo> checkedPhoneList = new ArrayList<ContactInfo>();
					
					Hashtable<String, ContactInfo> checkedPhones = new Hashtable<String, ContactInfo>();
			        
			        String[] projection = new String[] { 
		                ContactsContract.Contacts._ID,
		                ContactsContract.Contacts.DISPLAY_NAME,
		                ContactsContract.Contacts.HAS_PHONE_NUMBER,
		                ContactsContract.Contacts.LOOKUP_KEY};
			        
			        ContentResolver contentResolver = context.getContentResolver();
					
					Cursor cur = null;
					
					try
					{
						// A failing query leaves cur null, which the next check treats like an
						// empty address book.
						cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
					}
					catch(Exception e)
					{
						
					}
					
					if (cur == null || cur.getCount() == 0)
	                {
	                	if(cur != null)
	                	{
	                		cur.close();
	                	}
	                	
	                	started = false;
	                	
	                	return;
	                }
					
					while (cur.moveToNext()) 
	                {
	                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	                    
	                    String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	                    
	                    String lookUpKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	                    
	                    // A null mask skips every row, so nothing is collected and the task ends
	                    // at the empty check after the loop.
	                    if(name == null || contactNameMask == null)
	                    {
	                    	continue;
	                    }
	                    
	                    if(matchesMask(name, contactNameMask))
	                    {
		                    String hasPhoneStr = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

		                    // Only contacts that report a phone number are kept here. Contacts
		                    // without a phone can still be added by the email pass further down.
		                    if("1".equalsIgnoreCase(hasPhoneStr))
		                    {
		                    	ContactInfo contactInfo = ContactInfo.createContact(id);
		                    	contactInfo.setName(name);
		                    	// cursorId is the numeric _ID that loadIcon parses to build the
		                    	// photo URI. lookupKey is removed again before the list is
		                    	// published.
		                    	contactInfo.addCustomDetail("cursorId", id);
		                    	contactInfo.addCustomDetail("lookupKey", lookUpKey);
	                            checkedPhones.put(id, contactInfo);
	                            checkedPhoneList.add(contactInfo);
		                    }
	                    }
	                }	
					
					cur.close();

					if(checkedPhones.isEmpty())
					{
						started = false;
						return;
					}
					
					String[] phoneProjection = new String[] { 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
	                        ContactsContract.CommonDataKinds.Phone.NUMBER,
	                        ContactsContract.CommonDataKinds.Phone.TYPE};
					
					// One query returns the phone rows of all contacts. It is filtered in memory
					// through checkedPhones rather than by a selection clause.
					Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							phoneProjection, null, null, null);
				        
					while(phoneCursor.moveToNext())
					{
						String possibleCheckContactIdNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

						String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						
						int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						
						String phoneKey = getPhoneTypeKey(phoneType);
						
						ContactInfo checkedPhone = checkedPhones.get(possibleCheckContactIdNumber);
				      	
						// A row is skipped when its number is blank, when its contact was not
						// selected in the first pass, or when getPhoneDetails() is null or already
						// holds more than 10 entries.
						if(number == null || number.trim().isEmpty() || checkedPhone == null || checkedPhone.getPhoneDetails() == null || checkedPhone.getPhoneDetails().size() > 10)
						{
							continue;
						}
				      	
						boolean isAlreadyHaveDetail = false;
				      	
				      	// All whitespace is stripped before comparing. For example "+7 912 000"
				      	// becomes "+7912000", so it matches an earlier "+7912000" from another
				      	// row.
				      	number = number.replaceAll("\\s+","");
				      	
						// The number is compared with the values of every custom detail of the
						// contact, including cursorId and lookupKey, not only with earlier phones.
						for(ContactInfo.Detail detailPhone : checkedPhone.getCustomDetails())
						{
							detailPhone.getLabel();
							
							if(number.equals(detailPhone.getValue()))
							{
								isAlreadyHaveDetail = true;
								break;
							}
						}
						
						if(!isAlreadyHaveDetail)
						{
							checkedPhone.addCustomDetail(phoneKey, number);	
						}
					}
					
					phoneCursor.close();
					
					
					
					// The email pass also reads every email row in one query.
					String[] emailProjection = new String[] { 
							ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	                        ContactsContract.CommonDataKinds.Email.DATA1,
	                        ContactsContract.CommonDataKinds.Email.TYPE};
					
					Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							emailProjection, null, null, null);
					
					// The same address is taken only the first time it appears, so an address
					// shared by two contacts lands on whichever row comes first.
					List<String> emailUnique = new ArrayList<String>();
					
					// Holds emails whose contact is not in checkedPhones, because it had no phone
					// or its name failed the mask. It is keyed by contact id, so a later email of
					// the same contact overwrites the earlier one and only the last email is kept.
					Hashtable<String, String[]> contactsWithoutName = new Hashtable<String, String[]>();
					
					while(emailCursor.moveToNext())
					{
						String possibleCheckContactIdEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));

						String emailLogin = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
						
						int emailType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						
						String emailKey = getEmailTypeKey(emailType);
				 
				      	
				        // Null and empty addresses are skipped before the uniqueness check, so
				        // they never enter emailUnique.
				        if (emailLogin != null && !emailLogin.isEmpty() && !emailUnique.contains(emailLogin))
				        {
				        	emailUnique.add(emailLogin);
				        	
							ContactInfo checkedEmail = checkedPhones.get(possibleCheckContactIdEmail);
							
							if(checkedEmail != null)
							{
								checkedEmail.addCustomDetail(emailKey, emailLogin);
							}
							else
							{
								String[] emailKeyAndLogin = {emailKey, emailLogin};
								contactsWithoutName.put(possibleCheckContactIdEmail, emailKeyAndLogin);
							}
					      }
					}

					emailCursor.close();
					
					// For each leftover contact id the contact's name and lookup key are fetched
					// one at a time, and the contact is built only if its name passes the mask.
					Enumeration<String> contactsWithoutNameKeys = contactsWithoutName.keys();
					
					while(contactsWithoutNameKeys.hasMoreElements())
					{
						String possibleCheckContactIdEmail = contactsWithoutNameKeys.nextElement();
						
						String[] values = contactsWithoutName.get(possibleCheckContactIdEmail);
						
						String emailKey = values[0];
						String emailLogin = values[1];
						
					     String[] contactProjection = new String[] {
			                    ContactsContract.Contacts.DISPLAY_NAME,
			                    ContactsContract.Contacts.LOOKUP_KEY
			                    };
					     
					     // The id goes in as a bound argument, giving the selection "_id = ? "
					     // with args {id}.
					     String select = new StringBuilder().append(ContactsContract.Contacts._ID)
					                .append(" = ? ").toString();
					        String[] selectArgs = {String.valueOf(possibleCheckContactIdEmail)};
					        cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
					                contactProjection,
					                select, 
					                selectArgs, null);
					     
						// A null cursor skips only this contact; the remaining ids are still
						// processed.
						if (cur == null)
		                {
			                continue;
		                }
						
						while (cur.moveToNext()) 
		                {
		                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		                    
		                    String lookUpKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		                    
		                    // The name mask selects these contacts as it does in the first pass.
		                    if(name == null || !matchesMask(name, contactNameMask))
		                    {
		                    	continue;
		                    }
		                    
	                    	// The contact created here carries only the single email kept for it.
	                    	// The break keeps just the first matching row.
	                    	ContactInfo contactInfo = ContactInfo.createContact(possibleCheckContactIdEmail);
	                    	contactInfo.setName(name);
	                    	contactInfo.addCustomDetail("cursorId", possibleCheckContactIdEmail);
	                    	contactInfo.addCustomDetail("lookupKey", lookUpKey);
	                    	contactInfo.addCustomDetail(emailKey, emailLogin);
                            checkedPhoneList.add(contactInfo);
                            checkedPhones.put(possibleCheckContactIdEmail, contactInfo);
                            break;
		                }	
						
						cur.close();
					}
					
		              
					
					long endTime = System.currentTimeMillis();
					
					ClientSingleton.toLog("ContactBookPhones_tag", "getContactBookPhones stop checkedPhoneList="+checkedPhoneList.size()+" sendContactMode="+sendContactMode);
					
					// Each contact loses its lookupKey detail and gets its avatar stored. Each
					// step has its own catch, so a failure for one contact leaves the others
					// untouched.
					if(!checkedPhoneList.isEmpty())
					{
						for(int i = 0; i < checkedPhoneList.size(); i++)
						{
							ContactInfo contactInfo = checkedPhoneList.get(i);
							
							try
							{
								contactInfo.removeCustomDetail(contactInfo.getCustomDetail("lookupKey"));
							}
							catch(Exception e)
							{
								
							}
							
							try
							{
								loadIcon(context, contactInfo);
							}
							catch(Exception e)
							{
								
							}
						}
					}
					
					// The phone book list the contact screens show.
					ClientSingleton.phoneList = checkedPhoneList;

					// The upload happens only after phoneList has been replaced. An upload failure
					// is logged and leaves the published list in place.
					if(sendContactMode)
					{
						try 
		                {
	                        ClientSingleton.getClientConnector().uploadContacts(checkedPhoneList);

	                        ClientSingleton.toLog("ContactBookPhones_tag", "getContactBookPhones Constants.CONTACTS_EXPORTED="+ClientSingleton.getClientConnector().getProperty(Constants.CONTACTS_EXPORTED));
	                        
	                        ClientSingleton.toLog("ContactBookPhones_tag", "getContactBookPhones checkedPhoneList="+checkedPhoneList);
                        }
                        catch (Exception e) 
		                {
	                        ClientApplication.errorToLog(e);
	                        
	                    	e.printStackTrace();
                        }
					}
				 
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				started = false;
			}
		});
	}
	  
	/**
	 * Case-insensitive prefix match; an empty mask matches every name. The mask "an" matches
	 * "Anna" but not "Joanna".
	 */
	private static boolean matchesMask(String name, String contactNameMask)
	{
		return contactNameMask.isEmpty() || name.toLowerCase().startsWith(contactNameMask.toLowerCase());
	}
	  
	/**
	 * Reads the contact's photo from the provider, writes it as a PNG named "<cursorId>ava" in the
	 * profile images directory, and passes that file to the connector's setAvatar. The contact
	 * must hold a numeric "cursorId" detail; a contact without a photo returns before any file is
	 * touched.
	 */
	private static void loadIcon(final Context context, final ContactInfo contactInfo) throws IOException
	{
		final String cursorId = contactInfo.getCustomDetail("cursorId").toString();
		
		if(cursorId == null)
		{
			return;
		}
		
		// Long.parseLong needs a plain numeric id. A non-numeric value throws
		// NumberFormatException, which is not an IOException.
		Uri imageUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(cursorId));
		
		// Passing true asks the provider for the high-resolution photo when one exists. A null
		// stream means the contact has no photo.
		InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), imageUri, true);
		if(inputStream == null)
		{
			return;
		}
		
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		inputStream.close();
		
		File storeDir = FileLocation.getProfileImagesStoreDirectory();
		
		File avatarFile = new File(storeDir, cursorId+"ava");
		
		// Any earlier avatar for the same id is removed through Gutmann.deleteFile before a fresh
		// file is created.
		if(avatarFile.exists())
		{
			Gutmann.deleteFile(avatarFile);
		}
		
		avatarFile.createNewFile();
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		// PNG is lossless, so Android ignores the quality argument of 0 for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream); 
		
		byte[] imageBytes = byteArrayOutputStream.toByteArray();
		
		FileOutputStream stream = new FileOutputStream(avatarFile);
		
      	stream.write(imageBytes);
      	stream.flush();
      	stream.close();
      	
      	// Only a file that exists is handed on. setAvatar failures are printed and not rethrown,
      	// so callers see only IOExceptions from the file steps.
      	if(avatarFile.exists())
      	{
      		try
      		{
      			ClientSingleton.getClientConnector().setAvatar(contactInfo, avatarFile);
      		}
      		catch(Exception e)
      		{
      			e.printStackTrace();
      		}
      	}
	}
	
	/**
	 * Reverses getPhoneTypeKey and getEmailTypeKey. Unknown strings fall back to Phone.TYPE_HOME,
	 * and a null argument throws. Phone and email constants share values, for example
	 * Email.TYPE_HOME and Phone.TYPE_HOME are both 1, so the caller must know which kind the
	 * result refers to.
	 */
	public static int getType(String typeStr)
	{
		int type = Phone.TYPE_HOME;

		if(typeStr.equals("PrivatePhone"))
		{
			type = Phone.TYPE_HOME;
		}
		else if(typeStr.equals("Mobile"))
		{
			type = Phone.TYPE_MOBILE;
		}
		else if(typeStr.equals("BusinessPhone"))
		{
			type = Phone.TYPE_WORK;
		}
		else if(typeStr.equals("PrivateFax"))
		{
			type = Phone.TYPE_FAX_HOME;
		}
		else if(typeStr.equals("BusinessFax"))
		{
			type = Phone.TYPE_FAX_WORK;
		}
		else if(typeStr.equals("Phone"))
		{
			type = Phone.TYPE_MAIN;
		}
		else if(typeStr.equals("BusinessMobile"))
		{
			type = Phone.TYPE_WORK_MOBILE;
		}
		else if(typeStr.equals("PrivateEmail"))
		{
			type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
		}
		else if(typeStr.equals("BusinessEmail"))
		{
			type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
		}
		else if(typeStr.equals("Email"))
		{
			type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		}
		
		return type;
	}
	
	/**
	 * Queries one contact through its lookup URI and passes the cursor on. The helper closes that
	 * cursor.
	 */
	public static Object getPhoneContactInfo(Context context, Uri aLookupUri)
	{
		String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
		
		ContentResolver contentResolver = context.getContentResolver();
		
     	// Run query
        Cursor cursor = contentResolver.query(aLookupUri, projection, null, null, null);
        
        // Either a ContactInfo or, for contacts without a phone number, the display name
        return getContactInfoByCursor(context, cursor);
	}
	
	/**
	 * Reads only the first row of the cursor. It returns null for an empty cursor, the display
	 * name as a String when the contact has no phone, and otherwise a ContactInfo with phones,
	 * name parts and an avatar.
	 */
	public static Object getContactInfoByCursor(Context context, Cursor cursor)
	{
        ContactInfo contactInfo = null;
        
        List<String> phones = new ArrayList<String>();
        
		if (cursor.moveToFirst()) 
		{
        	String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            
            String contactKey = lookupKey;
            
            // The ContactInfo id is the lookup key capped at 99 characters, so a 150-character key
            // keeps its first 99. getContactDisplayNameByNumber applies the same cap, so both
            // build the same id for a contact.
            if(contactKey.length() > 99)
            {
            	contactKey = contactKey.substring(0, 99);
            }
            
            String hasPhoneStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            
            // The caller's cursor is closed on this early return because the shared close at the
            // end is not reached.
            if(!"1".equalsIgnoreCase(hasPhoneStr))
            {
            	cursor.close();
            	
            	return name;
            }
            
            contactInfo = ContactInfo.createContact(contactKey);
	
			contactInfo.setName(name);
			contactInfo.addCustomDetail("cursorId", id);
			contactInfo.addCustomDetail("lookupKey", lookupKey);
	
			String[] phoneProjection = new String[] { 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE};
			
			// The numeric _ID is concatenated into the selection, giving for example "contact_id =
			// 42".
			Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					phoneProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
			
			while(phoneCursor.moveToNext())
			{
				// Column for person Id
				String contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				
				// Column for phone number
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Column for phone type
                int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                
                // Only plain spaces are removed here, unlike the bulk path. "555 0100" and
                // "5550100" collapse into one detail, but a tab would stay.
                String phoneNumberValue = phoneNumber.replace(" ", "");
				
                if(phones.contains(phoneNumberValue))
                {
                	continue;
                }
                
                phones.add(phoneNumberValue);
                
                String key = getPhoneTypeKey(phoneType);
                
				contactInfo.addCustomDetail(key, phoneNumberValue);
				
                ClientSingleton.toLog("ContactBookPhones_tag", contactId+" key="+key+" phonetype="+phoneType+" phoneNumber="+phoneNumberValue);
			}
			
			phoneCursor.close();
			
			String[] nameProjection = new String[] { 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
			
			// The caller's cursor is closed here because the variable is reused for the
			// structured-name query.
			cursor.close();
			
			// Only Data rows of the StructuredName MIME type for this contact are returned, which
			// carry the given and family names.
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					nameProjection, ContactsContract.Data.CONTACT_ID + " = " + id + " AND " + ContactsContract.Data.MIMETYPE + " = ?", 
					new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
			
			while(cursor.moveToNext())
			{
				String rowContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				
                String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

                String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                String nameStructured = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                
                // The family name is stored only when it differs from the display name and does
                // not parse as a long. "Smith" is added, while "12345" is dropped by the parse
                // succeeding.
                if(lastName != null && !contactInfo.getName().equals(lastName))
                {
                	Log.e("ContactBookPhones_tag", "contactInfo="+contactInfo.getUserID() + " name="+contactInfo.getName() + " LASTNAME="+lastName);

                    // numeric values are not taken as names
                    try
            		{
            			Long.parseLong(lastName);
            		}
            		catch(Exception e)
            		{
            			contactInfo.addCustomDetail("LastName", lastName);
            		}
                }
                
                // FirstName and FullName are added together. FullName joins the two parts, so
                // "Anna" with "Smith" gives "Anna Smith" and "Anna" alone gives "Anna".
                if(firstName != null && !contactInfo.getName().equals(firstName))
            	{
            		Log.e("ContactBookPhones_tag", "contactInfo="+contactInfo.getUserID() + " name="+contactInfo.getName() + " FIRSTNAME="+firstName);

                    try
            		{
            			Long.parseLong(firstName);
            		}
            		catch(Exception e)
            		{
            			contactInfo.addCustomDetail("FirstName", firstName);
            			contactInfo.addCustomDetail("FullName", firstName+(lastName != null ? " "+lastName : ""));
            		}
            	}
			}
			
			cursor.close();
			
			// Here the avatar is stored on the caller's thread, before the contact is returned.
			try
			{
				loadIcon(context, contactInfo);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if(cursor != null)
		{
			cursor.close();
		}
		
		return contactInfo;
	}
	
	/**
	 * Finds a contact through the provider's PhoneLookup filter and builds it from the first row.
	 * The given number is stored unchanged as its "Mobile" detail. A SecurityException, for
	 * example when contacts permission is missing, yields null; other errors close the cursor and
	 * propagate.
	 */
	public static ContactInfo getContactDisplayNameByNumber(String number)
    {
		ContactInfo contactLookup = null;
		
		try
		{
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(number));
			
			ContentResolver contentResolver = ClientSingleton.getClassSingleton().getContentResolver();
			
			Cursor cursor = contentResolver.query(uri,
	                                            new String[]{ContactsContract.Contacts._ID, 
									                      ContactsContract.PhoneLookup.DISPLAY_NAME,
									                      ContactsContract.Contacts.LOOKUP_KEY
									                     }, 
					                                    null, 
					                                    null, 
					                                    null);
			
			try 
			{
                if (cursor != null && cursor.getCount() > 0) 
                {
                	// On a new cursor moveToNext positions on the first row, which the count check
                	// has shown to exist.
                	cursor.moveToNext();
                	
                	String strName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                	String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                	
                	Log.e("getContactNameByNumber", "contactLookup=" + cursor + " contactLookup.getCount()=" + cursor.getCount());
    				
                	if(lookupKey.length() > 99)
                     {
                     	lookupKey = lookupKey.substring(0, 99);
                     }
                	
                	contactLookup = ContactInfo.createContact(lookupKey);
					
					contactLookup.setName(strName);
                    contactLookup.addCustomDetail("Mobile", number);
                } 
            }
			catch (Throwable e) 
            {
            	if(cursor != null)
            	{
            		cursor.close();
            	}
            	
            	throw e;
            }
            
            if(cursor != null)
        	{
        		cursor.close();
        	}
		}
      	catch (SecurityException e)
      	{
        }
		
		return contactLookup;
    }
	
	/**
	 * Matches a number by its last nine digits, builds the contact from the first matching Data
	 * row, adds all its phones and emails, and returns it. The avatar is stored on a separate
	 * thread, so it may arrive after this method has returned.
	 */
	public static ContactInfo getContact(final String number)
	{
		ContactInfo ctcInfo = null;
		String contactId = "";
		
		Cursor cursor = null;
		
		try
		{
			// only the last 9 digits are matched
			String customNumber = number;
			
			// For example "+441234567890" has 13 characters, so substring(4) yields "234567890".
			// Numbers of nine characters or fewer are used whole.
			if(number.length() > 9)
			{
				customNumber = number.substring(number.length() - 9);
			}
			
        	String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        			ContactsContract.Contacts.LOOKUP_KEY, 
        			ContactsContract.Contacts.DISPLAY_NAME, 
        			ContactsContract.Contacts.STARRED, 
        			ContactsContract.Data.CONTACT_STATUS, 
        			Contacts.CONTACT_PRESENCE };
    		// PHONE_NUMBERS_EQUAL is the contacts provider's loose phone-number comparison. The
    		// MIME type clause limits the match to phone rows.
    		String selectionClause = "PHONE_NUMBERS_EQUAL(" + 
    				ContactsContract.CommonDataKinds.Phone.NUMBER +",?)"
    				+" AND "+ ContactsContract.Data.MIMETYPE+"='"
    				+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
    				+"'";
    		
    		String[] selectionArgs = new String[] {customNumber};
    		
			cursor = ClientSingleton.getClassSingleton().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					selectionClause, 
					selectionArgs, null);
			
			// If several contacts end in the same nine digits, only the first row returned is
			// used.
			if(null != cursor && cursor.getCount() > 0)
			{
				cursor.moveToNext();
				
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
		    	String lookUp = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		    	
		    	ctcInfo = ContactInfo.createContact(contactId);
				
				ctcInfo.addCustomDetail("cursorId", contactId);
		    	
				ctcInfo.setNumber(number);
				ctcInfo.setName(name);
			}
		}
		catch (SecurityException e) 
		{
    	}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		
		// Null covers both no match and a denied query, since the SecurityException above is
		// swallowed.
		if(ctcInfo == null)
		{
			return null;
		}
		
		String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,};
		
		String[] selectionArgs = new String[] {String.valueOf(contactId)};
		
		cursor = ClientSingleton.getClassSingleton().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection,
				 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", selectionArgs, null);
		
		List<String> phonesNumberStore = new ArrayList<String>();
		
		if (cursor != null) 
		{
            while(cursor.moveToNext())
            {
            	String phoneNumberValue = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            	int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            	
            	// Duplicates are detected by exact string equality. No whitespace is stripped
            	// here, so "555 0100" and "5550100" are both kept.
            	if(phonesNumberStore.contains(phoneNumberValue))
                {
                	continue;
                }
                
            	phonesNumberStore.add(phoneNumberValue);
            	
                String key = getPhoneTypeKey(phoneType);

            	
            	ctcInfo.addCustomDetail(key, phoneNumberValue);
            }
            cursor.close();
        }
		
		// Emails are added without any duplicate check. getEmailTypeKey maps each type to its key.
		projection = new String[]{
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE};
		
		selectionArgs = new String[] {String.valueOf(contactId)};
		
		cursor = ClientSingleton.getClassSingleton().getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				projection,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ", selectionArgs, null);
		
		if (cursor != null) 
		{
            while (cursor.moveToNext()) 
            {
                String emailValue = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                int emailTypeId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                
                String key = getEmailTypeKey(emailTypeId);
                ctcInfo.addCustomDetail(key, emailValue);
            }
            cursor.close();
        }
		
		final ContactInfo contact = ctcInfo;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					loadIcon(ClientSingleton.getApplicationContext(), contact);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
		return ctcInfo;
	}

	/**
	 * Collects the ids of every contact that PhoneLookup matches for the number, closes that
	 * cursor, and only then deletes them one by one. If the lookup is denied, nothing is deleted.
	 */
	public static void deleteContact(Context context, final String number) {

		List<String> ids = new ArrayList<>();
		try   {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			ContentResolver contentResolver = ClientSingleton.getClassSingleton().getContentResolver();
			Cursor cursor = contentResolver.query(uri,
					new String[]{ContactsContract.Contacts._ID,
							ContactsContract.Contacts.LOOKUP_KEY
					},
					null,
					null,
					null);
			if (cursor == null) {
				return;
			}
			try {
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					String LookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					ids.add(id);
				}
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		catch (SecurityException e) {}
		for (String id : ids) {
			deleteContactById(context, id);
		}
	}

	/**
	 * Re-reads the contact by _ID to get its lookup key and deletes through the lookup URI. A
	 * failure on one row is printed and the loop goes on.
	 */
	private static void deleteContactById(Context context, String id) {
		Cursor cur = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String select = ContactsContract.Contacts._ID + " = ? ";
			String[] selectArgs = new String[]{String.valueOf(id)};
			cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, select, selectArgs, null);
			if (cur == null || cur.getCount() <= 0)  {
				return;
			}
			while (cur.moveToNext()) {
				try {
					String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					// Deleting a Contacts lookup URI removes the aggregated contact together with
					// its raw contacts.
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
					contentResolver.delete(uri, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Uses the same nine-digit suffix match as getContact. It returns {lookupKey, contactId} from
	 * the first matching row, or null when nothing matches or the query is denied.
	 */
	public static String[]  getContactKeys(String number)
	{
		Cursor cursor = null;
		String[] keys = null;
		try
		{
			String customNumber = number;
			if(number.length() > 9)
			{
				customNumber = number.substring(number.length() - 9);
			}
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.Contacts.LOOKUP_KEY,
					Phone.DISPLAY_NAME,
					ContactsContract.Contacts.STARRED,
					ContactsContract.Data.CONTACT_STATUS,
					Contacts.CONTACT_PRESENCE };
			String selectionClause = "PHONE_NUMBERS_EQUAL(" +
					ContactsContract.CommonDataKinds.Phone.NUMBER +",?)"
					+" AND "+ ContactsContract.Data.MIMETYPE+"='"
					+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+"'";

			String[] selectionArgs = new String[] {customNumber};

			cursor = ClientSingleton.getClassSingleton().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					projection,
					selectionClause,
					selectionArgs, null);

			if(null != cursor && cursor.getCount() > 0)
			{
				cursor.moveToNext();
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				String lookUp = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				keys = new String[]{lookUp, contactId};
			}
		}
		catch (SecurityException e)
		{

			return keys;
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return keys;
	}

	/**
	 * Email.TYPE_HOME gives "PrivateEmail", Email.TYPE_WORK gives "BusinessEmail", and any other
	 * type gives "Email". getType maps these keys back.
	 */
	private static String getEmailTypeKey(int emailTypeId)
	{

		String key = "Email";
				
		if(emailTypeId == ContactsContract.CommonDataKinds.Email.TYPE_HOME)
		{
			key = "PrivateEmail";
		}
		else if(emailTypeId == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
		{
			key = "BusinessEmail";
		}
		
		return key;
	}
	
	/**
	 * Any type not listed, such as Phone.TYPE_PAGER or Phone.TYPE_WORK itself, yields
	 * "BusinessPhone". getType turns that back into Phone.TYPE_WORK, so the other types do not
	 * survive a round trip.
	 */
	private static String getPhoneTypeKey(int phoneType)
	{
		String key = "BusinessPhone";
						
		if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
		{
			key = "PrivatePhone";
		}
		else if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
		{
			key = "Mobile";
		}
		else if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)
		{
			key = "PrivateFax";
		}
		else if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
		{
			key = "BusinessFax";
		}
		else if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
		{
			key = "Phone";
		}
		else if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
		{
			key = "BusinessMobile";
		}

		return key;
	}

	/**
	 * Sorts by name using String.compareTo, which is case-sensitive: "Zoe" sorts before "anna". A
	 * null name throws.
	 */
	static class CustomComparator implements Comparator<ContactInfo> {
		@Override
		public int compare(ContactInfo f1, ContactInfo f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}
}
