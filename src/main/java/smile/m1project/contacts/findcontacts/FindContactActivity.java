/*
 * Hosts a FindContactsFragment and drives its contact search from a toolbar with a search field, a
 * search button and an overflow popup. Typing five or more characters, the IME search action, the
 * search button, the nearby menu entry and a FIND_CONTACT_BY broadcast each call the fragment's
 * getFindedContactsSearch. The static currentSearchMode switches between text search and nearby
 * mode, and typing returns it to MODE_SEARCH. Tapping a result opens ContactProfileActivity, and
 * onActivityResult then closes this screen or opens a chat or call according to the result code.
 * Two receivers are kept: one lives from onCreate to onDestroy, and the other lives from onResume
 * to onPause and refreshes result rows when images change.
 */
package smile.m1project.contacts.findcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.location.ContactLocation;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.ContactProfileActivity;

public class FindContactActivity extends PermissionRequestActivity
        implements FindContactsFragment.OnFindContactFragmentInteractionListener, View.OnClickListener {

    /**
     * Values for currentSearchMode; within this class only MODE_NEAR_BY_ALL and MODE_SEARCH are
     * ever assigned.
     */
    public static final int MODE_NEAR_BY_ALL = -1;
    public static final int MODE_NEAR_BY_MAN = 0;
    public static final int MODE_NEAR_BY_WOMAN = 1;
    public static final int MODE_SEARCH = 2;

    FindBroadcastReceiver broadcastReceiver;

    /**
     * Static, so the mode outlives this activity and is shared by every instance. A new screen
     * starts in whatever mode the previous one left.
     */
    public static int currentSearchMode = MODE_SEARCH;

    private ActivityBroadcastReceiver activityBroadcastReceiver;
    private EditText etSearchContact;
    private FrameLayout contentBody;
    /**
     * Built on the first menu tap and reused afterwards.
     */
    PopupMenu currentPopupMenu;
    private Handler mHandler = new Handler();

    /**
     * Set to true when a nearby search starts from the menu or from the FIND_CONTACT_BY broadcast,
     * and never reset. The broadcast can therefore trigger at most one search for each activity
     * instance.
     */
    private boolean isServiceLoaded = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_contact_activity);
        View app_bar = findViewById(R.id.app_bar);
        app_bar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        etSearchContact = (EditText) findViewById(R.id.etSearch);
        etSearchContact.setSingleLine(true);
        etSearchContact.addTextChangedListener(new SearchTextWatcher());
        etSearchContact.requestFocus();
        // The IME search key runs the search at once; returning false lets the editor's default
        // handling continue.
        etSearchContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findContactsFragment.getFindedContactsSearch();
                }
                return false;
            }
        });
        ImageButton mHome = (ImageButton) findViewById(R.id.ivHome);
        mHome.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_arrow_back_white));
        mHome.setOnClickListener(this);
        ImageButton mSearch = (ImageButton) findViewById(R.id.ivSearch);
        mSearch.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_search_white));
        mSearch.setOnClickListener(this);
        ImageButton mMenu = (ImageButton) findViewById(R.id.ivMenu);
        mMenu.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_more_white));
        mMenu.setOnClickListener(this);

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        contentBody = (FrameLayout) findViewById(R.id.content_body);
        // Updates showKeyBoard on every layout pass, so that sftKeyDwon asks the input method to
        // hide only when a keyboard is up.
        this.contentBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentBody.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentBody.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // For example, a 2000 px root whose visible frame ends at 1200 gives 800 px, which
                // is above the 300 px threshold, so the keyboard counts as shown. A 100 px
                // navigation bar alone stays below the threshold.
                showKeyBoard = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
            }
        });

        // Registered here and unregistered in onDestroy, so location and find-by broadcasts still
        // reach the activity while it is paused.
        IntentFilter intent = new IntentFilter(Constants.LOCATION_PROVIDER);
        intent.addAction(Constants.FIND_CONTACT_BY);
        activityBroadcastReceiver = new ActivityBroadcastReceiver();
        registerReceiver(activityBroadcastReceiver, intent);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.find_contact));

        // replace runs on every onCreate, so findContactsFragment always refers to the fragment
        // added by this instance.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        findContactsFragment = FindContactsFragment.newInstance();
        fragmentTransaction.replace(R.id.content_body, findContactsFragment);
        fragmentTransaction.commit();

    }

    /**
     * For both profile request codes, RESULT_OK or RESULT_CANCELED closes this screen. Request
     * 10004 also handles result 13, which broadcasts OPEN_SESSION with the contact's session id,
     * and result 11, which calls the contact's number. Each of these two then finishes after 500
     * ms.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", " requestCode=" + requestCode + " resultCode=" + resultCode);
        ContactInfo contactInfo = null;
        SessionInfo sessionInfo = null;
        // The returned intent carries a contactId. A failed lookup is logged and leaves
        // contactInfo null, and the 13 and 11 branches check for null before using it.
        if (data != null) {
            String contactId = data.getStringExtra("contactId");
            try {
                contactInfo = ClientSingleton.getClientConnector().getContact(contactId);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        switch (requestCode) {
            case CONTACT_PROFILE:
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 10004:
                switch (resultCode) {
                    case RESULT_OK:
                    case RESULT_CANCELED:
                        finish();
                        break;
                    // chat chosen in the profile
                    case 13:
                        if (contactInfo != null) {
                            try {
                                sessionInfo = MobileApplication.getInstance().getContactSessionInfo(contactInfo.getUserID());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (sessionInfo != null) {
                                Intent openSession = new Intent(Constants.OPEN_SESSION);
                                openSession.putExtra(IntentConstants.KEY_SESSION_ID, sessionInfo.getSessionId());
                                sendBroadcast(openSession);
                            }
                        }
                        // Finishes after 500 ms whether or not a session was found.
                        // removeCallbacks(this) drops any other pending post of this runnable.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeCallbacks(this);
                                finish();
                            }
                        }, 500);
                        break;
                    // call chosen in the profile
                    case 11:
                        if (contactInfo != null)
                            MobileApplication.makeCall(contactInfo.getNumber(), true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeCallbacks(this);
                                finish();
                            }
                        }, 500);
                        break;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // Requests the soft keyboard on every resume, so the focused search field is ready for
            // typing.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        IntentFilter intentFilter = new IntentFilter(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        // A new receiver is built on each resume and unregistered in onPause, which keeps
        // registration and unregistration balanced.
        broadcastReceiver = new FindBroadcastReceiver();
        registerReceiver(broadcastReceiver, intentFilter);


    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        if (activityBroadcastReceiver != null)
            unregisterReceiver(activityBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Nothing is inflated, so the options menu stays empty; the actions come from the ivMenu popup
     * instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Both item labels are styled through setMenuItem. The find4 label is recomputed after every
     * toggle so that it matches ContactLocation.isSendLocation.
     */
    private void showPopupMenu(View view) {
        if (currentPopupMenu == null) {
            currentPopupMenu = new PopupMenu(this, view);
            currentPopupMenu.inflate(R.menu.find_users_m1_menu);
            MenuItem find1 = currentPopupMenu.getMenu().findItem(R.id.action_find1);
            setMenuItem(find1, R.string.near_by_lable1);
            MenuItem find4 = currentPopupMenu.getMenu().findItem(R.id.action_find4);
            setMenuItem(find4, ContactLocation.isSendLocation ? R.string.near_by_lable4 : R.string.near_by_lable4_);
            currentPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_find1:
                            currentSearchMode = MODE_NEAR_BY_ALL;
                            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
                            tvTitle.setText(getString(R.string.near_by_lable1));
                            etSearchContact.setText("");
                            // A nearby search needs device location enabled and location sending
                            // on. If location is disabled, the settings dialog opens; if sending
                            // is off, an error alert is shown. The search runs only when both
                            // conditions hold.
                            if (ContactLocation.isLocationEnabled(FindContactActivity.this)) {
                                if (!ContactLocation.isSendLocation) {
                                    MobileApplication.showAlert(FindContactActivity.this, getString(R.string.location_service_enable3), "Error");
                                } else {
                                    isServiceLoaded = true;
                                    findContactsFragment.getFindedContactsSearch();
                                }
                            } else {
                                ContactLocation.checkLocationServiceWithDialog(FindContactActivity.this, getString(R.string.location_service_enable2));
                            }
                            return true;
                        case R.id.action_find4:
                            // Flips location sending, relabels the item, and clears both the query
                            // and the current results.
                            MobileApplication.getInstance().getContactLocation().setModeOfSendLocation(FindContactActivity.this, !ContactLocation.isSendLocation);

                            MenuItem find4 = currentPopupMenu.getMenu().findItem(R.id.action_find4);
                            setMenuItem(find4, ContactLocation.isSendLocation ? R.string.near_by_lable4 : R.string.near_by_lable4_);

                            etSearchContact.setText("");
                            findContactsFragment.clearFindedContacts();
                            return true;

                        default:
                            return false;
                    }
                }
            });

            currentPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                }
            });
        }
        currentPopupMenu.show();
    }

    /**
     * Applies black color and the font_14sp pixel size across the whole title, with flags 0 on
     * both spans.
     */
    private void setMenuItem(MenuItem item, int idString) {
        int smallPxSize = getResources().getDimensionPixelSize(R.dimen.font_14sp);
        int color = getResources().getColor(R.color.black);
        SpannableString s = new SpannableString(getString(idString));
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        s.setSpan(new AbsoluteSizeSpan(smallPxSize), 0, s.length(), 0);

        item.setTitle(s);
    }

    FindContactsFragment findContactsFragment;

    /**
     * Statuses 0, 3 and -1 hide the keyboard and open the profile 50 ms later: the contact goes
     * through setParsel, its id goes in as authId, and the request code is CONTACT_PROFILE. Any
     * other status passes the id as contactId under request 10004, which is the only code whose
     * results can open a chat or call.
     */
    @Override
    public void onFindContactFragmentInteraction(ContactInfo contactInfo) {
        int id = contactInfo.getStatus();
        MobileApplication.toLog(this.toString(), "ContactProfileActivity onFindContactFragmentInteraction sendRequest :" + contactInfo.hashCode() + " contactInfo=" + contactInfo);
        if (id == 0 || id == 3 || id == -1) {
            closeSoftKey();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<ContactInfo> contactInfos = new ArrayList<>();
                    contactInfos.add(contactInfo);
                    MobileApplication.getInstance().setParsel(contactInfos);
                    final Intent intent = new Intent(ClientSingleton.getApplicationContext(), ContactProfileActivity.class);
                    intent.putExtra("authId", contactInfo.getUserID());
                    startActivityForResult(intent, CONTACT_PROFILE);
                }
            }, 50);
        } else {
            Intent intent = new Intent(this, ContactProfileActivity.class);
            intent.putExtra("contactId", contactInfo.getUserID());
            startActivityForResult(intent, 10004);
        }
    }

    @Override
    public void onClick(View v) {

        // Home hides the keyboard and finishes 500 ms later, the search button runs the fragment
        // search, and the menu button opens the popup.
        switch (v.getId()) {
            case R.id.ivHome:
                closeSoftKey();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.removeCallbacks(this);
                        finish();
                    }
                }, 500);
                break;
            case R.id.ivSearch:
                findContactsFragment.getFindedContactsSearch();
                break;
            case R.id.ivMenu:
                showPopupMenu(v);
                break;
        }
    }


    /**
     * Returns the raw text of the search field, which may be empty; nothing is trimmed.
     */
    public String getContactNameForSearch() {
        return etSearchContact.getText().toString();
    }

    class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOCATION_PROVIDER starts the location service. FIND_CONTACT_BY runs one search,
            // after which isServiceLoaded blocks any further ones.
            if (Constants.LOCATION_PROVIDER.equals(action)) {
                MobileApplication.getInstance().startLocationService();
            } else if (Constants.FIND_CONTACT_BY.equals(action)) {
                if (!isServiceLoaded) {
                    isServiceLoaded = true;
                    findContactsFragment.getFindedContactsSearch();
                }
            }
        }
    }

    class SearchTextWatcher implements TextWatcher {
        private String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (s.length() > 4) {
                lastText = s.toString();
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text leaves nearby mode: the title reverts, the mode becomes
            // MODE_SEARCH and the old results are cleared. Clearing the field to empty does not
            // change the mode.
            if (s.length() > 0) {
                if (currentSearchMode != MODE_SEARCH) {
                    TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
                    tvTitle.setText(getString(R.string.find_contact));
                    currentSearchMode = MODE_SEARCH;
                    findContactsFragment.clearFindedContacts();
                }
            }
            // Searches start at five characters: typing "anna" does nothing, "annab" searches, and
            // each further keystroke searches again.
            if (s.length() > 4) {
                findContactsFragment.getFindedContactsSearch();
            }
        }
    }

    Handler mKeyHandler = new Handler();
    /**
     * removeCallbacks(this) drops any duplicate posts left by repeated closeSoftKey calls, so the
     * hide runs once for each burst of calls.
     */
    Runnable mKeyRunnable = new Runnable() {

        @Override
        public void run() {
            sftKeyDwon();
            mKeyHandler.removeCallbacks(this);
        }
    };
    /**
     * Written by the global layout listener and read by sftKeyDwon.
     */
    private boolean showKeyBoard;

    /**
     * Hides the keyboard after 100 ms, going by showKeyBoard as the layout listener last measured
     * it.
     */
    public void closeSoftKey() {
        mKeyHandler.postDelayed(mKeyRunnable, 100);
    }

    private void sftKeyDwon() {
        if (showKeyBoard) {
            InputMethodManager imm =
                    (InputMethodManager) MobileApplication.getInstance().getSystemService(INPUT_METHOD_SERVICE);
            // Uses the search field's window token to identify the window whose keyboard should
            // close.
            imm.hideSoftInputFromWindow(
                    findViewById(R.id.etSearch).getWindowToken(),
                    0);
        }
    }

    /**
     * Request code for profiles opened for statuses 0, 3 and -1; onActivityResult matches against
     * it.
     */
    final private int CONTACT_PROFILE = 9001;


    /**
     * Refreshes a result row when a contact image changes or finishes loading. The contact id
     * comes from KEY_CONTACT_ID, and the second updateHolder argument is 4 for
     * CONTACT_IMAGE_CHANGED and 0 for IMAGE_LOAD. Exceptions are logged, so a failed update does
     * not propagate out of onReceive.
     */
    class FindBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String contactId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
            if (IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                try {
                    findContactsFragment.updateHolder(contactId, 4);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            } else if (Constants.IMAGE_LOAD.equals(action)) {
                try {
                    findContactsFragment.updateHolder(contactId, 0);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
        }
    }
}
