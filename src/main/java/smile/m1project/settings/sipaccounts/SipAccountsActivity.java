/*
 * Shows the SIP account list and the account editor in one container, swapping them through
 * displayView, which also switches the title, the add button and the OK and delete menu items.
 * onCreateOptionsMenu creates those menu items, starts the first account load and shows the list,
 * so displayView depends on it having run. Saving, deleting and reloading all go through
 * MyAsyncTask, which calls the client connector off the main thread. It then hands the mapAccounts
 * field to the list fragment. Enabling or disabling an account uses a separate plain thread.
 */
package smile.m1project.settings.sipaccounts;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.sipaccounts.fragments.EditSipAccountFragment;
import smile.m1project.settings.sipaccounts.fragments.SipAccountViewFragment;
import smile.m1project.settings.sipaccounts.fragments.Trunk;

public class SipAccountsActivity extends PermissionRequestActivity implements SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener, MenuItem.OnMenuItemClickListener {
	/**
	 * Values for currentFragment and for the first argument of displayView.
	 */
	private final int VIEW_SIP_ACCOUNTS = 0, EDIT_SIP_ACCOUNTS = 1;
	private MenuItem okItem, deleteItem;
	private FloatingActionButton fab;
	private SipAccountViewFragment sipAccountViewFragment;
	private EditSipAccountFragment editSipAccountFragment;
	/**
	 * -1 means nothing is shown yet, so the first displayView(VIEW_SIP_ACCOUNTS, ...) call always
	 * goes ahead.
	 */
	private int currentFragment = -1;
	private RelativeLayout rlProgressBar;
	private String TAG = "SipAccountsActivity";
	/**
	 * Last account list fetched from the server; written in the background and read in
	 * onPostExecute and by getMapAccounts.
	 */
	private List<Map> mapAccounts = new ArrayList<Map>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "start onCreate");
		setContentView(R.layout.sip_account_activity);
		Toolbar appbar = (Toolbar) findViewById(R.id.toolbar);
		appbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		setSupportActionBar(appbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white);
		drawable.setColorFilter(getResources().getColor(R.color.white_white), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(drawable);
		getSupportActionBar().setTitle(getString(R.string.drawer_sip_accounts));
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Passing null gives the editor no existing trunk to load.
					displayView(EDIT_SIP_ACCOUNTS, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		rlProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		Log.e(TAG, "done onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ClientSingleton m = MobileApplication.getInstance();
		ImageCache imageCache = m.getImageCache();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sip_account_menu, menu);
		okItem = menu.findItem(R.id.action_ok);
		Bitmap bitmap_ok = imageCache.getSvgBitmap(R.raw.nav_done, true);
		Drawable dwOk = new BitmapDrawable(getResources(), bitmap_ok);
		okItem.setIcon(dwOk);
		okItem.setVisible(false);
		okItem.setOnMenuItemClickListener(this);
		deleteItem = menu.findItem(R.id.action_delete);
		Bitmap bitmap_delete = imageCache.getSvgBitmap(R.raw.ic_delete_white, true);
		Drawable dwDelete = new BitmapDrawable(getResources(), bitmap_delete);
		deleteItem.setIcon(dwDelete);
		deleteItem.setVisible(false);
		deleteItem.setOnMenuItemClickListener(this);

		// No arguments, so doInBackground takes its reload branch and fetches the account list.
		new MyAsyncTask().execute();

		try {
			displayView(VIEW_SIP_ACCOUNTS, new HashMap());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void displayView(int currentFrag, Map trunk) {
		Log.e(TAG, "displayView currentFragment=" + currentFragment);
		// Asking for the fragment already shown does nothing, so repeated taps do not commit the
		// same replacement again.
		if (currentFragment == currentFrag) {
			return;
		}
		currentFragment = currentFrag;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		switch (currentFrag) {
			case VIEW_SIP_ACCOUNTS:
				if (sipAccountViewFragment == null) {
					sipAccountViewFragment = new SipAccountViewFragment();
				}
				getSupportActionBar().setTitle(getString(R.string.drawer_sip_accounts));
				if (!fab.isShown()) {
					fab.show();
				}
				okItem.setVisible(false);
				deleteItem.setVisible(false);
				// Hides the keyboard that may still be up from the editor's text fields.
				downKey();
				fragmentTransaction.replace(R.id.container_body, sipAccountViewFragment);
				fragmentTransaction.commit();
				// Cleared so the next edit builds a fresh editor through newInstance instead of
				// reusing the old one.
				editSipAccountFragment = null;
				break;
			case EDIT_SIP_ACCOUNTS:
				if (editSipAccountFragment == null) {
					editSipAccountFragment = EditSipAccountFragment.newInstance();
				}
				// Called on every entry, so a reused editor always gets the trunk for this
				// request.
				editSipAccountFragment.setTrunk(trunk);
				getSupportActionBar().setTitle(getString(R.string.edit_sip_accounts));
				if (fab.isShown()) {
					fab.hide();
				}
				okItem.setVisible(true);
				deleteItem.setVisible(true);
				fragmentTransaction.replace(R.id.container_body, editSipAccountFragment);
				fragmentTransaction.commit();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up returns from the editor to the list and leaves the activity only from the list.
		if (id == android.R.id.home) {
			Log.e(TAG, "onOptionsItemSelected currentFragment=" + currentFragment);
			if (currentFragment == EDIT_SIP_ACCOUNTS) {
				try {
					displayView(VIEW_SIP_ACCOUNTS, null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				finish();
			}
		}
		return true;
	}

	//1., detection when user try pressed to switch on/off sip account
	@Override
	public void onAccountEnabledFragmentInteractionListener(final Map trunk, final boolean enable) {
		// The connector call runs on its own thread; a failure is only printed and the switch's
		// new position stays as it is.
		new Thread(new Runnable() {
			public void run() {
				try {
					String oid = (String) trunk.get("oid");
					// set the new state
					int newState = enable ? 1 : 0;
					// enable true is sent as 1 and false as 0.
					ClientSingleton.getClientConnector().setSIPAccountState(oid, newState);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	//2., open fragment for editing existing sip account or creating new, depends on the clicked item.
	@Override
	public void onAccountEditFragmentInteractionListener(Map trunk) {
		try {
			displayView(EDIT_SIP_ACCOUNTS, trunk);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_ok:
				try {
					// The save runs only when the trunk has a non-empty "name". Either way the
					// list is shown again.
					Map trunk = editSipAccountFragment.getTrunk();
					if (trunk != null) {
						if (trunk.get("name") != null) {
							if (trunk.get("name").toString().length() != 0) {
								new MyAsyncTask().execute(trunk, true);
							}
						}
					}
					displayView(VIEW_SIP_ACCOUNTS, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.action_delete:
				try {
					Map trunk = editSipAccountFragment.getTrunk();
					Log.e(TAG, "action_delete trunk=" + (trunk != null ? trunk.get("oid") : null));
					// The list is shown before the delete task starts; that task then reloads the
					// accounts.
					displayView(VIEW_SIP_ACCOUNTS, null);
					if (trunk != null) {
						new MyAsyncTask().execute(trunk, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		// Returning false leaves the click unconsumed, so onOptionsItemSelected is also called for
		// it.
		return false;
	}

	private void downKey() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Called as (trunk, true) to save, (trunk, false) to delete, or with no arguments to only
	 * reload.
	 */
	class MyAsyncTask extends AsyncTask<Object, Void, List<Trunk>> {

		protected List<Trunk> doInBackground(Object... object) {
			Log.e(TAG, "object=" + object + " class=" + object.getClass());
			List<Trunk> accounts = new ArrayList<Trunk>();
			boolean isEnabled = true;
			// Length 2 separates save and delete calls from the no-argument reload, which has
			// length 0.
			if (object != null && (object instanceof Object[]) && ((Object[]) object) != null
					&& ((Object[]) object).length == 2) {
				Object args[] = object;
				// args[1] is unboxed to boolean, so it must be a non-null Boolean.
				boolean isSetSip = (boolean) args[1];
				Map trunk = (Map) args[0];
				Log.e(TAG, "isSetSip=" + isSetSip + " trunk=" + (trunk != null ? trunk.get("oid") : null));
				if (isSetSip) {
					try {
						ClientSingleton.getClientConnector().setSIPAccount(trunk);
					} catch (Exception e) {
						MobileApplication.showAlert(SipAccountsActivity.this, e.getMessage(), "Error");
						e.printStackTrace();
						isEnabled = false;
					}
				} else {
					try {
						ClientSingleton.getClientConnector().deleteSIPAccount((String) trunk.get("oid"));
					} catch (Exception e) {
						MobileApplication.showAlert(SipAccountsActivity.this, e.getMessage(), "Error");
						e.printStackTrace();
					}
					isEnabled = false;
				}
			} else {
				isEnabled = false;
			}
			Log.e(TAG, "isEnabled=" + isEnabled);
			// The list is fetched after a delete, a failed save or a plain reload. After a
			// successful save it is not fetched, and the earlier mapAccounts is shown.
			if (!isEnabled) {
				try {
					mapAccounts = ClientSingleton.getClientConnector().getSIPAccounts();
				} catch (Exception e) {
					MobileApplication.showAlert(SipAccountsActivity.this, e.getMessage(), "Error");
					e.printStackTrace();
				}
				// A null reply becomes an empty list, so updateTrunks gets a list. After an
				// exception the previous list is kept.
				if (mapAccounts == null) {
					mapAccounts = new ArrayList<Map>();
				}
			}
			return accounts;
		}

		@Override
		protected void onPreExecute() {
			rlProgressBar.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(List<Trunk> result) {
			if (sipAccountViewFragment != null) {
				// Refreshes the list and hides the spinner 300 ms later on the main thread. If the
				// list fragment is null, the spinner stays visible.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						sipAccountViewFragment.updateTrunks(mapAccounts);
						rlProgressBar.setVisibility(View.GONE);
					}
				}, 300);
			}
		}
	}

	/**
	 * Returns the field itself, so callers see whatever list the latest background load stored.
	 */
	public List<Map> getMapAccounts() {
		return mapAccounts;
	}
}
