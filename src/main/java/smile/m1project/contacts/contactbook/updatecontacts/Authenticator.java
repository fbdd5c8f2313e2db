/*
 * Account authenticator for the app's account type. A request to add an account is answered with
 * an intent that opens MainActivity and carries the AccountAuthenticatorResponse, so that activity
 * can report back. getAuthToken returns a bundle naming the account but holding no token, and the
 * other callbacks return null.
 */
package smile.m1project.contacts.contactbook.updatecontacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;

public class Authenticator extends AbstractAccountAuthenticator {

    public Authenticator(Context context) {
        super(context);
    }  
   
    @Override
    public Bundle addAccount( AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options )
    {
    	// Called only for its effect; the returned instance is dropped before the application
    	// context is read from ClientSingleton.
    	MobileApplication.getInstance();
    	Context applicationContext = ClientSingleton.getApplicationContext();
    	
		Intent activityIntent = new Intent(applicationContext, MainActivity.class);
        activityIntent.putExtra("accountAuthenticatorResponse", response);
        Bundle returnBundle = new Bundle();
        // Returning KEY_INTENT instead of an account name tells AccountManager to launch this
        // activity rather than treat the request as complete.
        returnBundle.putParcelable(AccountManager.KEY_INTENT, activityIntent);
		return returnBundle;
    }
	
    @Override  
    public String getAuthTokenLabel( String accountType )  
    {  
 		return null;  
    }  
   
    @Override  
    public Bundle confirmCredentials( AccountAuthenticatorResponse response, Account account, Bundle options )  
    {  
    	return null;  
    }  
   
    @Override  
    public Bundle editProperties( AccountAuthenticatorResponse response, String accountType )  
    {  
 		return null;  
    }  
   
    @Override  
    public Bundle hasFeatures( AccountAuthenticatorResponse response, Account account, String[] features )  
    {  
 		return null;  
    }  
   
    @Override  
    public Bundle updateCredentials( AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options )  
    {  
 		return null;  
    }  
    
    @Override  
    public Bundle getAuthToken( AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options )  
    {  
		// The bundle carries the account's name and the literal text "account_type" as its type,
		// with no KEY_AUTHTOKEN entry.
		Bundle result = new Bundle();  
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name );
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, "account_type");  
		  
		return result;  
    }
    
}
