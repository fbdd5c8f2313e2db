/*
 * Lets the user pick a contact and send it into the chat session whose id arrives as the
 * "sessionId" intent extra. The list comes either from the app's own contacts or from the phone's
 * address book. Two tabs swap one container between two fragments that are created lazily;
 * currentFragment records which tab is showing, and the search box filters that fragment's
 * adapter. A selection arrives through onListFragmentInteraction, which either sends the contact
 * directly or reads the phone contact's vCard on a worker thread and sends it as a .vcf file.
 * Either way the activity finishes 50 ms later through a main-thread Handler.
 */
package smile.m1project.sessions.chat;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.SendRequest;
import smile.android.api.util.CustomViewPager;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.contacts.contactbook.ContactsPhoneFragment;
import smile.m1project.contacts.contacts.ContactsFragment;

public class SendContactToSession extends AppCompatActivity
        implements View.OnClickListener, ContactsFragment.OnListFragmentInteractionListener {

    private CustomViewPager pager;

    private SessionInfo sessionInfo;

    /**
     * Tab codes: displayView treats 0 as the app-contacts tab and any other value as the phone
     * tab, and search switches on both codes.
     */
    private final int CURRENT_FRAME_CONTACTS_M1 = 0;
    private final int CURRENT_FRAME_CONTACTS_PHONE = 1;

    /**
     * -1 matches neither tab, so the first displayView(0) call is not skipped by its equality
     * check, and a search arriving before then does nothing.
     */
    private int currentFragment = -1;

    private ContactsFragment contactsFragment;
    private ContactsPhoneFragment contactsPhoneFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_contact_to_session_activity);
        // Keeps the keyboard closed when the screen opens, even though it has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initSvnImages();

        // The launching intent must carry extras holding a "sessionId" string; with no extras, b
        // is null and the getString call throws inside onCreate.
        Bundle b = getIntent().getExtras();
        String sessionId = b.getString("sessionId");
        sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);

        findViewById(R.id.llPagerView).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.chat_contact);
        ((TextView)findViewById(R.id.etSearch)).addTextChangedListener(new SearchTextWatcher());
        findViewById(R.id.ivAction).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivHome).setOnClickListener(this);

        findViewById(R.id.tvM1Contacts).setOnClickListener(this);
        findViewById(R.id.tvPhoneContacts).setOnClickListener(this);

        // A failed fragment transaction is logged instead of crashing the activity.
        try {
            displayView(CURRENT_FRAME_CONTACTS_M1);
        }
        catch(Exception ex) {
            MobileApplication.errorToLog(ex);
        }

    }

    private void displayView(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Returns before any transaction is begun, so tapping the tab that is already active does
        // not replace its fragment.
        if(currentFragment == position)
            return;

        currentFragment = position;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(position == 0){
            findViewById(R.id.vM1ContactsTab).setVisibility(View.VISIBLE);
            findViewById(R.id.vPhoneContactsTab).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tvM1Contacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
            ((TextView)findViewById(R.id.tvPhoneContacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));
            // Each fragment is created once and kept in a field, so switching back reuses the same
            // instance and adapter; the app-contacts adapter is loaded as soon as it is created.
            if (contactsFragment == null) {
                contactsFragment = ContactsFragment.newInstance(true);
                contactsFragment.getContactsAdapter().updateContactInfos();
            }
            fragmentTransaction.replace(R.id.container_body, contactsFragment);
            fragmentTransaction.commit();
        }
        else {
            findViewById(R.id.vPhoneContactsTab).setVisibility(View.VISIBLE);
            findViewById(R.id.vM1ContactsTab).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tvPhoneContacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
            ((TextView)findViewById(R.id.tvM1Contacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));

            if(contactsPhoneFragment == null)
                contactsPhoneFragment = ContactsPhoneFragment.newInstance(true);

            fragmentTransaction.replace(R.id.container_body, contactsPhoneFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Renders SVG raw resources into bitmaps for the toolbar buttons; the home button's listener
     * set here is the same one onCreate sets again.
     */
    private void initSvnImages() {

        ImageCache ic = MobileApplication.getInstance().getImageCache();
        ImageButton ibHome = (ImageButton)findViewById(R.id.ivHome);
        ibHome.setOnClickListener(this);
        ibHome.setImageBitmap(ic.getSvgBitmap(R.raw.ic_arrow_back_white));

        ImageButton ibAction = (ImageButton)findViewById(R.id.ivAction);
        ibAction.setImageBitmap(ic.getSvgBitmap(R.raw.ic_check_white));
        ibAction.setOnClickListener(this);

        ImageButton ibSearch = (ImageButton)findViewById(R.id.ivSearch);
        ibSearch.setImageBitmap(ic.getSvgBitmap(R.raw.ic_search_white));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id) {
            case R.id.ivHome:
                // Back reports RESULT_CANCELED to the caller and sends no contact.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tvM1Contacts:{
                try {
                    displayView(CURRENT_FRAME_CONTACTS_M1);
                } catch(Exception ex) {
                    MobileApplication.errorToLog(ex);
                }
                break;
            }
            case R.id.tvPhoneContacts:{
                try {
                    displayView(CURRENT_FRAME_CONTACTS_PHONE);
                } catch(Exception ex) {
                    MobileApplication.errorToLog(ex);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, including those posted from the vCard worker thread.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onListFragmentInteraction(final ContactInfo item, final boolean asContact) {
        if(asContact) {
            SendRequest.sendContact(this, item, sessionInfo, 0);
            // finish() is delayed by 50 ms rather than called straight after the send request.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 50);
        }
        else {
            // Reading the vCard from the contacts provider is blocking I/O, so it runs on a new
            // thread and not on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        MobileApplication.toLog(toString(), "item.getCustomDetail(\"lookupKey\")=" + item.getCustomDetail("lookupKey"));
                        // The phone contact must carry a "lookupKey" custom detail; if it is null,
                        // toString throws, the catch below logs the error, and the activity still
                        // finishes.
                        String lookupKey = item.getCustomDetail("lookupKey").toString();

                        MobileApplication.toLog(toString(), "lookupKey=" + lookupKey);

                        // Appending the lookup key to CONTENT_VCARD_URI addresses that one
                        // contact's vCard in the contacts provider.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                        MobileApplication.toLog(toString(), "uri=" + uri.toString());

                        AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                        FileInputStream fis = null;
                        try {
                        fis = fd.createInputStream();
                        // The buffer is sized from the descriptor's declared length, so the whole
                        // vCard is read in a single pass.
                        byte[] vCard = new byte[(int) fd.getDeclaredLength()];

                        int read = 0;
                        int n;
                        // One read may return fewer bytes than requested, so the loop keeps going
                        // until the buffer is full or read returns 0 or -1 at end of stream.
                        while(read < vCard.length && (n = fis.read(vCard, read, vCard.length - read)) > 0)
                            read += n;

                        MobileApplication.toLog(toString(), "read=" + read + " fd.getDeclaredLength()=" + fd.getDeclaredLength()+" (read > 0)="+(read > 0));
                        // Nothing is written or sent when no bytes were read.
                        if(read > 0){

                            MobileApplication.toLog(toString(), "vCard (read > 0)="+(read > 0));

                            // Spaces become underscores and the user id is appended after "!"; for
                            // example, name "Front Desk" with user id 7 gives "Front_Desk!7",
                            // saved as "Front_Desk!7.vcf".
                            String fileName = item.getName().replace(" ", "_") + "!" + item.getUserID();

                            MobileApplication.toLog(toString(), "fileName="+fileName);

                            File file = FileUtils.getFileFromByteArray(SendContactToSession.this, vCard, fileName + ".vcf");

                            MobileApplication.toLog(toString(), "file="+file);

                            if(file != null){
                                MobileApplication.toLog(toString(), "file="+file.exists());
                                if(file.exists())
                                    SendRequest.sendFile(SendContactToSession.this, file, sessionInfo, false);
                            }
                        }

                        } finally {
                            // Closes the stream and then the descriptor, even when reading or
                            // sending threw.
                            if(fis != null)
                                fis.close();
                            fd.close();
                        }

                        MobileApplication.toLog(toString(), "close");

                    } catch(Exception ex){
                        MobileApplication.errorToLog(ex);
                    }
                    // Finishing is posted whether or not the send succeeded, so the screen always
                    // closes after a phone-contact tap.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 50);
                }
            }).start();
        }
    }

    /**
     * Long presses on a contact are deliberately ignored here.
     */
    @Override
    public void onListLongClickFragmentInteraction(ContactInfo item){

    }

    /**
     * Receives the already-lowercased text from SearchTextWatcher and passes the indices of
     * matching rows to the visible tab's adapter. A row matches when the text is a substring of
     * its number or display text; for example, "12" against numbers "5123" and "999" gives
     * positions [0].
     */
    private void search(String searchString) {
        switch(currentFragment) {
            case CURRENT_FRAME_CONTACTS_M1:
                // An empty string first resets the filter with null; the loop still runs
                // afterwards, and since every string contains "", every index is passed on.
                if(searchString == null || searchString.length() == 0) {
                    contactsFragment.getContactsAdapter().updateVisibleRows(null);
                }

                List<Integer> positions = new ArrayList<Integer>();
                List<ContactInfoObject> dataObjects = contactsFragment.getContactsAdapter().getValues();
                int size = dataObjects.size();
                for(int i=0; i<size; i++) {
                    ContactInfoObject infoObject = dataObjects.get(i);
                    if(infoObject.getNumber().toLowerCase().contains(searchString) ||
                            infoObject.toString().toLowerCase().contains(searchString)) {
                        positions.add(i);
                    }
                }

                contactsFragment.getContactsAdapter().updateVisibleRows(positions);
                break;
            case CURRENT_FRAME_CONTACTS_PHONE:
                if (searchString == null || searchString.length() == 0) {
                    contactsPhoneFragment.getContactsAdapter().updateVisibleRows(null);
                }

                List<Integer> positionsPhone = new ArrayList<Integer>();
                List<ContactInfo> dataObjectsPhone = contactsPhoneFragment.getContactsAdapter().getValues();
                int sizePhone = dataObjectsPhone.size();
                for (int i = 0; i < sizePhone; i++) {
                    ContactInfo infoObject = dataObjectsPhone.get(i);
                    // Phone contacts may have no number, so a null number is skipped and only the
                    // name is tested.
                    if ((infoObject.getNumber() != null && infoObject.getNumber().toLowerCase().indexOf(searchString) > -1) ||
                            infoObject.getName().toLowerCase().indexOf(searchString) > -1) {
                        positionsPhone.add(i);
                    }
                }

                contactsPhoneFragment.getContactsAdapter().updateVisibleRows(positionsPhone);
                break;
        }
    }

    /**
     * Only afterTextChanged does anything, so the list is filtered once per edit, using the final
     * text.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Lowercasing here, together with the lowercased fields in search, makes matching
            // case-insensitive.
            String text = s.toString().toLowerCase();
            search(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
