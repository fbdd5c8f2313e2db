package smile.m1project.contacts.contactbook.updatecontacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the account manager the binder of the app's Authenticator.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
	    return new Authenticator(this).getIBinder();
	}
}
