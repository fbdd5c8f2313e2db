/*
 * Activity that places a call to a number taken from its launching intent's data URI, then closes
 * without showing anything. When the app's context is available, the call is made on a new thread
 * and the app's activity is brought up. Otherwise the number is broadcast to the app's restarter
 * receiver.
 */
package smile.m1project.contacts.contactbook.updatecontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;

public class MakeSyncCall extends Activity {
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		Intent vCallIntent = this.getIntent();
		MobileApplication.toLog("MakeOutCall", "onReceive action=" + vCallIntent.getAction() +
        		"\nextra=" + vCallIntent.getDataString() +
        		"\ndata=" + vCallIntent.getDataString());
        
        String data = vCallIntent.getDataString();
        
        if (data != null) {
        	// Everything after the first colon is the number: "tel:12345" gives "12345", and a
        	// string with no colon is kept whole because indexOf returns -1.
        	final String number = data.substring(data.indexOf(":") + 1);
        	
        	if(ClientSingleton.getApplicationContext() != null) {
    			// makeCall and startActivity run off the main thread, and any exception from them
    			// is only logged.
    			Thread makeCallThread = new Thread(new Runnable() {
    				public void run() {
    		  			try {
    		  				MobileApplication.makeCall(number, false);
    		  				MobileApplication.getInstance().startActivity();
    		  			} catch (Exception e) {
    		  		    	MobileApplication.errorToLog(e);
    		  			}
    				}
    			});                               
    			makeCallThread.start();
    		} else {
    			// the application is not running: hand the number over to the restarter receiver
    			Intent ccintent = new Intent("smile.uccproject.SensorRestarterBroadcastReceiver");
    			// setPackage limits the broadcast to receivers inside this app.
    			ccintent.setPackage(getPackageName());
    			ccintent.putExtra("number", number);
    			sendBroadcast(ccintent);
    		}
        }
		
		// Runs in every case, including a missing data string, so the activity never stays open.
		finish();
	}
}
