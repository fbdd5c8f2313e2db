/*
 * Hosts the add-to-call screen for one line. It reads the line hash and conference mode from the
 * launching intent and embeds AddGetSelectedFragment with them. It implements the fragment's
 * listener by issuing joins, holds, calls and transfers through the shared client connector. The
 * call, join and transfer callbacks then close the activity after a short delay posted to a
 * Handler. Contact-book picks go out through makeExternalCall and come back in onActivityResult,
 * which joins the picked contact's primary number or shows a warning.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import smile.android.api.R;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class AddToConferenceActivity extends PermissionRequestActivity implements
        PermissionExtRequestCallback,
        OnListFragmentInteractionListener {

    /**
     * Request code that ties the contact picker's result back to onActivityResult.
     */
    private final int PICK_CONTACT_REQUEST = 11022;
    private static AlertDialog adPhones;
    private Toolbar mToolbar;
    private AddGetSelectedFragment getSelContactsFragment;

    /**
     * Null when the intent hash is missing or unknown; in that case onMakeCallInteraction and
     * onTransferCall skip calling but still close.
     */
    private LineInfo currentLineInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtoconferenceactivity);

        mToolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Defaults to 0 when the extra is missing, and the same value is passed on to the
        // fragment.
        int holdLineActionHash = getIntent().getIntExtra(Constants.LINE_INFO_HASH, 0);
        boolean isConferenceMode = getIntent().getBooleanExtra(Constants.IS_CONFERENCE_MODE, true);

        currentLineInfo = LineActions.getLineInfo(holdLineActionHash);

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            getSelContactsFragment = AddGetSelectedFragment.newInstance(holdLineActionHash, isConferenceMode);
            ft.replace(R.id.container_body, getSelContactsFragment);
            // Commits even after state was saved, instead of throwing.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setPermissionExtRequestCallback(this);

        ImageView ivSearchButton = findViewById(R.id.ivSearchButton);
        // Picks the search icon variant that matches the dark or light theme.
        boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
        ivSearchButton.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().
                getSvgBitmap(!isDarkTheme ? R.raw.toolpad_search : R.raw.toolpad_search_night));

        mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.home_arrow), PorterDuff.Mode.SRC_ATOP);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override public void onResume() {
        super.onResume();
    }



    @Override public void onPause() {
        super.onPause();

        // Hides the soft keyboard when leaving, using the search field's window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);

    }



    @Override public void onDestroy() {
        super.onDestroy();
    }


    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("onActivityResult"," requestCode="+requestCode+" resultCode="+resultCode);

        // Only a successful contact-picker result is handled here; every result still reaches
        // super.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Log.e(getClass().getSimpleName(), "uri = " + uri);

                // The lookup returns either a ContactInfo or a String. A null is turned into "",
                // so it takes the warning branch with empty text between the two messages.
                Object contactInfo = ContactBookPhones.getPhoneContactInfo(this, uri);

                if (contactInfo == null) {
                    contactInfo = "";
                }

                if (contactInfo instanceof String) {

                    ClientSingleton.showAlert(this, getString(R.string.contactbook_warning1) + " " +
                            contactInfo.toString() + " " + getString(R.string.contactbook_warning2), "Warning");

                } else {
                    ContactInfo ci = (ContactInfo) contactInfo;

                    try {
                        // A failed join is only logged, and the activity still closes after 500
                        // ms.
                        ClientSingleton.getClientConnector().joinToConference(ci.getPrimaryPhoneNumber());
                    } catch (Exception e) {
                        ClientSingleton.errorToLog(e);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void makeExternalCall() {
        // The contact picker is launched only when checkMobileCallPermission returns true.
        if (checkMobileCallPermission()) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        }
    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void loadContactBook() {

    }

    /**
     * Joins the single tapped contact; isTransferButton is not used.
     */
    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean isTransferButton) {
        ClientSingleton.getClientConnector().joinToConference(contactInfo);
        new Handler().postDelayed(() -> finish(), 500);
    }

    @Override
    public void onTransferCall(ContactInfo transferTo) {
        // Without a line there is nothing to hold, so the activity just closes.
        if (currentLineInfo == null) {
            new Handler().postDelayed(() -> finish(), 500);
            return;
        }
        Log.e(getClass().getSimpleName(), "onTransferCall currentLineInfo.getName()="+currentLineInfo.getName()+" currentLineInfo="+currentLineInfo);
        // The current line is put on hold first. After 500 ms the new call is made on the event
        // pool and the activity closes.
        ClientSingleton.getClientConnector().holdCall(currentLineInfo);

        new Handler().postDelayed(() -> {
            EventThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getClientConnector().makeCall(transferTo);
            });

            finish();
        }, 500);

    }

    @Override
    public void onJoinToConference(List<ContactInfo> contactInfoList) {

        // Each contact is joined in list order. An empty list joins nobody, but the activity still
        // closes after 300 ms.
        for (ContactInfo contactInfo : contactInfoList) {
            ClientSingleton.getClientConnector().joinToConference(contactInfo);
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 300);

    }

    @Override
    public void onMakeCallInteraction(String toPhone) {
        // Hold and dial run in order on the calling thread, and only when there is a line.
        if (currentLineInfo != null) {
            ClientSingleton.getClientConnector().holdCall(currentLineInfo);
            ClientSingleton.getClientConnector().makeCall(toPhone);
        }

        new Handler().postDelayed(() -> finish(), 500);
    }

    @Override
    public void onMakeCallFromContactsBook() {
        makeExternalCall();
    }

    @Override
    public void onTransferCall(String toPhone) {

        if (currentLineInfo != null) {
            // Hold and dial run in that order on a pool thread, while the close is scheduled
            // regardless.
            EventThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.getClientConnector().holdCall(currentLineInfo);
                ClientSingleton.getClientConnector().makeCall(toPhone);
            });
        }

        new Handler().postDelayed(() -> finish(), 500);
    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo) {

    }

    public void preventClicks(View v) { }

}
