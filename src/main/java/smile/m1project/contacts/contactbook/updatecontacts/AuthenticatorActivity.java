/*
 * Activity with no screen that completes an add-account request. It builds a result from the
 * account name, type and token strings, turns on automatic contacts sync for that account, hands
 * the result to the authenticator response and closes at once.
 */
package smile.m1project.contacts.contactbook.updatecontacts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import smile.m1project.R;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	private AccountManager mAccountManager;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Log.i("AuthenticatorActivity", "AuthenticatorActivity");
        
		final Intent res = new Intent();  
		res.putExtra(AccountManager.KEY_ACCOUNT_NAME, getString(R.string.account_name));
		res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));  
		res.putExtra(AccountManager.KEY_AUTHTOKEN, getString(R.string.account_token));
		
		Account account = new Account(getString(R.string.account_name), getString(R.string.account_type));
		
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	    
	    // The superclass delivers these extras to the waiting AccountAuthenticatorResponse when
	    // the activity finishes, so this call has to come before finish.
	    setAccountAuthenticatorResult(res.getExtras());
	    
		setResult(RESULT_OK, res);
		
		Log.i("AuthenticatorActivity", "res.getExtras=" + res.getExtras());
		
	    finish();
	}
}
