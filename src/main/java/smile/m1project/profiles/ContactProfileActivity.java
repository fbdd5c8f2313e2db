/*
 * Shows one contact's profile on a collapsing-toolbar screen and lets the user act on it: call,
 * use the floating button, or pick an avatar image. onCreate gets the contact either from the
 * application's parcel list (accept mode) or by id through the client connector, then shows or
 * hides buttons based on the contact's state, its status and the view flag. After the app bar's
 * first layout, its size is recorded, and getAvatar loads the avatar on a worker thread and calls
 * setInfo. setInfo fills either emoji/link rows (usernames starting with "@") or read-only detail
 * fields (all other contacts). Results reach the caller through setResult codes with the contact
 * id extra, and rows added by addLine are kept in tag-keyed maps that update reads back on save.
 */
package smile.m1project.profiles;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.emoji.widget.EmojiTextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.util.ClientUtils;
import smile.android.api.util.SpinnerLocaleObject;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.android.api.util.viewers.movie.MovieViewer;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

/**
 * Most buttons register this activity as their click listener, so onClick dispatches by view id;
 * the default-avatar view uses a method reference to showFileChooser instead.
 */
public class ContactProfileActivity extends PermissionRequestActivity implements View.OnClickListener{

    /**
     * Tables that receive rows from addLine: phone rows go into llPhones and email rows into
     * llEmails. Both are looked up only on the non-"@" path of onCreate, so addLine depends on
     * that path having run.
     */
    private TableLayout llPhones, llEmails;
    private Hashtable<String, String> contact_names = new Hashtable<String, String>(),
            contact_ns = new Hashtable<String, String>();
    private Hashtable<String, String> contact_jobs = new Hashtable<String, String>(),
            contact_js = new Hashtable<String, String>();
    private Hashtable<String, String> contact_addresses = new Hashtable<String, String>(),
            contact_as = new Hashtable<String, String>();
    private String[] scontact_types, scontact_jobs, scontact_addresses;
    /**
     * Rows built by addLine, keyed by their tag, for example "phone.1.code.44". update walks these
     * maps to read each row's value back.
     */
    private Hashtable<String, View> phoneViews = new Hashtable<String, View>();
    private Hashtable<String, View> emailViews = new Hashtable<String, View>();
    public Hashtable<String, List> contacts = new Hashtable<String, List>();
    public Hashtable<String, List> jobs = new Hashtable<String, List>();
    public Hashtable<String, List> addresses = new Hashtable<String, List>();
    private List<ContactInfo.Detail> phonelist;
    /**
     * Email details captured by setInfo; update(String) takes this as the old list for the email
     * type.
     */
    private List<ContactInfo.Detail> emaillist;
    /**
     * The spinner and the locales list share indices: setInfo selects a position by matching the
     * country code, and update maps the selected position back to a locale's code.
     */
    private Spinner country_spinner;
    private List<SpinnerLocaleObject> locales;
    private int currentPhone = 1;
    private int currentAddress = 1;
    private int currentJob = 1;
    /**
     * The contact on display. It is set in onCreate and, for "@" contacts, replaced from a worker
     * thread in setInfo, so the UI thread and background threads both read it.
     */
    private ContactInfo contactInfo;
    private boolean namePoolDown;
    private ImageCache imageCache = MobileApplication.getInstance().getImageCache();
    /**
     * Request code for the image chooser opened by showFileChooser; onActivityResult passes its
     * result to setUserIcon.
     */
    private final int FILE_SELECT_CODE = 40;
    /**
     * Avatar the user picked, stored by setUserIcon's worker thread; update uploads it only when
     * it is non-null.
     */
    private Bitmap currenticon;
    /**
     * Dialog id that onCreateDialog answers with the birthday date picker.
     */
    private final int DIALOG_DATE = 41;
    /**
     * App bar size captured on the first global layout. Both values stay -1 until then, which is
     * why setUserIcon takes the max with fixed dimensions.
     */
    private int appWidth = -1, appHeight = -1;
    /**
     * Birthday text format shared by update, which parses it, and the date picker callback, which
     * writes it with zero padding.
     */
    private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Request code for ProfileAddContactsActivity; a RESULT_OK from it adds a phone or email row.
     */
    private final int ADD_CONTACT_ACTIVITY = 44001;
    private FloatingActionButton fab;
    private AppBarLayout appBarLayout;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * isAcceptMode is set when the contact came from the parcel or ifContactMember returns true.
     * It turns the floating button into an invite and hides the OK menu item. isView is set by a
     * "view" extra and hides the call button, the menu button and, except for "@" contacts, the
     * floating button.
     */
    private boolean isAcceptMode = false, isView = false;
    private ImageButton ibMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nearly every visibility rule below reads contactInfo, so the contact is resolved before
        // any view setup. A null contact cancels and finishes right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_profile_scrolling_activity);
        
        Intent intent = getIntent();
        
        // Only the presence of the "view" extra counts, not its value.
        if (intent.hasExtra("view")) isView = true;
        
        String authId = intent.getStringExtra("authId");
        MobileApplication.toLog(toString(), "ContactProfileActivity onCreate authId="+authId);
        // An authId extra means the contact was handed over through the application's parcel list.
        // The first element is taken and the screen enters accept mode.
        if (authId!=null){
            List lc = MobileApplication.getInstance().getParsel(); 
            contactInfo = (ContactInfo) lc.get(0);
            isAcceptMode = true;
        } else {
            try {
                // A failed lookup is logged and leaves contactInfo null, which the check below
                // turns into RESULT_CANCELED.
                String userId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                MobileApplication.toLog(toString(), "ContactProfileActivity onCreate userId="+userId);
                contactInfo = ClientSingleton.getClientConnector().getContactInfo(userId);
                if (MobileApplication.getInstance().ifContactMember(contactInfo)) isAcceptMode = true;
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        
        MobileApplication.toLog(toString(), "ContactProfileActivity onCreate contactInfo="+contactInfo);
        if (contactInfo == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (contactInfo != null) MobileApplication.toLog(toString(), "ContactProfileActivity onCreate contactInfo="+contactInfo.getName()+contactInfo.getUserID()+
                " ContactInfo.getUserInfo()="+contactInfo.getUserInfo());

        appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        // The app bar has no size until layout. The listener records that size, then starts the
        // avatar load and setInfo exactly once.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache(); 
        fab = (FloatingActionButton) findViewById(R.id.fab);
        boolean hidefab = false;
        // The floating button shows for "@" usernames regardless of mode. Otherwise it shows only
        // outside view mode, and only in accept mode or when the status is positive and not
        // disabled. Its icon is the add-contacts image in accept mode and the other icon
        // otherwise.
        if (contactInfo.getUsername().startsWith("@")
                || !isView && (isAcceptMode || contactInfo==null || (contactInfo.getStatus()>0 && contactInfo.getStatus()!=ContactInfo.STATUS_DISABLED))){

            Bitmap fabIcon = imageCache.getSvgBitmap(isAcceptMode ? R.raw.ic_add_contacts_white : R.raw.ic_mesage_white, false);
            fab.setImageBitmap(fabIcon);

            fab.setOnClickListener(this);

            fab.show();

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout1, int verticalOffset) {
                    // Hides the button once the bar has collapsed so far that the button's top is
                    // within twice its height, e.g. height 56 px with top 100 px hides it (100 <=
                    // 112). The zero checks keep it shown before it has been measured.
                    if (verticalOffset!=0 && fab.getTop()!=0 && fab.getHeight()!=0 && fab.getTop()<= fab.getHeight() * 2){

                        fab.hide();

                    }else {

                        fab.show();
                    }
                }
            });
        } else {

            hidefab = true;
        }
        // GONE rather than hide(), so the button also takes no space when no mode applies.
        if (hidefab) fab.setVisibility(View.GONE);
        
        ImageView iv = (ImageView) findViewById(R.id.ivImage1);
        iv.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_account_big, false));
        // Tapping the default avatar opens the image chooser; the picked image returns through
        // onActivityResult with FILE_SELECT_CODE.
        findViewById(R.id.ivDefaultAvattar).setOnClickListener(this::showFileChooser);
        
        ImageButton ibNamePool = (ImageButton)findViewById(R.id.ibNamePoolDown);
        ibNamePool.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_expand_more_black, false));
        ibNamePool.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.profile_contact_title));

        // The call button is hidden for a phone-kind contact, for undefined or offline state, and
        // for a status that is zero, negative or disabled.
        boolean cancalMode =  contactInfo.getProperty("kind")!= null && contactInfo.getProperty("kind").equals("phone")
                || contactInfo.getState()==ContactInfo.STATE_UNDEFINED || contactInfo.getState()==ContactInfo.STATE_OFFLINE || contactInfo.getStatus()<=0 || contactInfo.getStatus()==ContactInfo.STATUS_DISABLED;

        ImageCache iconCache = MobileApplication.getInstance().getImageCache();

        ImageButton ibCall = (ImageButton) findViewById(R.id.ivAction);
        ibCall.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_phone_white));
        ibCall.setOnClickListener(this);
        if (cancalMode || isView) ibCall.setVisibility(View.GONE);

        ImageButton ibHome = (ImageButton) findViewById(R.id.ivHome);
        ibHome.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_arrow_back_white));
        ibHome.setOnClickListener(this);

        ibMenu = (ImageButton) findViewById(R.id.ivMenu);
        Bitmap bitmap = iconCache.getSvgBitmap(R.raw.ic_videocam_white);
        ibMenu.setImageBitmap(bitmap);
        ibMenu.setOnClickListener(this);

        // The menu and call buttons are also hidden for invisible or undefined state and in accept
        // mode. Custom contacts additionally lose the info block.
        if (isView || contactInfo.getState()==ContactInfo.STATE_UNDEFINED || contactInfo.getState()==ContactInfo.STATE_INVISIBLE || cancalMode || isAcceptMode){
            ibMenu.setVisibility(View.GONE);
            ibCall.setVisibility(View.GONE);
            if (contactInfo.isCustom()) findViewById(R.id.llInfo).setVisibility(View.GONE);
        } 

        Window window = this.getWindow();
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds edit
        // fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ImageView imageView = (ImageView) findViewById(R.id.ivEMail);
        imageView.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_mail_black));
        
        // "@" contacts show only the container that setInfo fills with user-info rows. All other
        // contacts hide that container and use the detail tables, the country spinner and the
        // fields.
        if (contactInfo.getUsername().startsWith("@")) {
            findViewById(R.id.content_body).setVisibility(View.GONE);
            ibMenu.setVisibility(View.GONE);
            ibCall.setVisibility(View.GONE);
        } else {
            findViewById(R.id.container).setVisibility(View.GONE);
            
            llPhones = (TableLayout) findViewById(R.id.llPhones);
            llEmails = (TableLayout) findViewById(R.id.llEmails);
            
            if (contactInfo != null) {
                // The adapter is bound to the same locales list that setInfo and update index
                // into, so positions stay in step.
                locales = ClientUtils.getLocales();

                country_spinner = (Spinner) findViewById(R.id.country_spinner);
                ArrayAdapter<SpinnerLocaleObject> monthAdapter = new ArrayAdapter<SpinnerLocaleObject>(this,
                        android.R.layout.simple_spinner_item, locales);
                monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                country_spinner.setAdapter(monthAdapter);

                setMode();
            } else {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mHandler.removeCallbacks(this);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }, 500);
            }
        }
    }

    /**
     * Runs on the first global layout only: it captures the app bar size, starts getAvatar (which
     * also calls setInfo), then unregisters itself so later layouts reload nothing. The removal
     * method was renamed in API 16, hence the version branch.
     */
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            getAvatar();

            if (Build.VERSION.SDK_INT > 15) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };


    /**
     * Read-only setup for non-"@" contacts: hides the contact-view row and disables the email
     * field.
     */
    private void setMode(){
        findViewById(R.id.trContactView).setVisibility( View.GONE);
        findViewById(R.id.etEMail).setEnabled(false);
    }

    /**
     * Called by getAvatar on the UI thread after the first layout. The "@" branch refreshes the
     * contact on a worker thread and then builds one row per user-info entry. The other branch
     * fills the fixed fields in one UI runnable, whose catch logs any failure and skips the fields
     * that follow it.
     */
    private void setInfo(){
        
        if (contactInfo.getUsername().startsWith("@")){
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    findViewById(R.id.llContactView).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvContactName)).setText(contactInfo.getName());
                }
            });
            
            // Connector lookups run off the UI thread. The refreshed contactInfo replaces the
            // shared field before the row-building runnable reads it.
            new Thread( new Runnable() {
                
                @Override
                public void run() {
                    try {
                        ClientSingleton.getClientConnector().getContactInfo(contactInfo);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    contactInfo = ClientSingleton.getClientConnector().getContactInfo(contactInfo.getUserID());
                    Log.e(this.getClass().getSimpleName(), "contactInfo="+contactInfo.getUserInfo());
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Icon column width comes from profile_line_height and row height from
                            // reg1_black_line.
                            int w = getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                            int rowHeight = getResources().getDimensionPixelSize(R.dimen.reg1_black_line);
                            
                            if (contactInfo.getUserInfo()!=null){
                                // Each entry is a map of "text" and "image" strings. "image" holds
                                // a code point written as "U+" plus hex, e.g. "U+1F600", and the
                                // "U+" is stripped before conversion.
                                for (Map m : contactInfo.getUserInfo()){
                                    String title = (String) m.get("text");
                                    String icon = (String) m.get("image");
                                    
                                    LinearLayout ll = new LinearLayout(ContactProfileActivity.this);
                                    TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight);
                                    rowParams.setMargins(2, 0, 2, 2);
                                    ll.setLayoutParams(rowParams);
                                    ll.setOrientation(LinearLayout.HORIZONTAL);
                                    
                                    // An EmojiTextView renders the code point, so the symbol can
                                    // display even where the system font lacks it.
                                    EmojiTextView mImage = new EmojiTextView(ContactProfileActivity.this);
                                    TableRow.LayoutParams trlp = new TableRow.LayoutParams(w, TableRow.LayoutParams.MATCH_PARENT);
                                    mImage.setLayoutParams(trlp);
                                    mImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                    mImage.setGravity(Gravity.CENTER);
                                    String imageunicods = icon.replace("U+", "");
                                    // four hex digits fit one char, longer code points need a surrogate pair
                                    mImage.setText(imageunicods.length()==4 ? StringEscapeUtils.unescapeJava("\\u"+imageunicods) : getSurrogatePair(imageunicods));
                                    ll.addView(mImage);

                                    // Weight 1 lets the text take the width left over after the
                                    // fixed icon column.
                                    TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1);
                                    TextView mText = new TextView(ContactProfileActivity.this);
                                    mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    mText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    mText.setLayoutParams(textParams);
                                    Log.e(this.getClass().getSimpleName(), "title="+title+" isLink(title)="+isLink(title));
                                    if (isLink(title)){
                                        setTextViewHTML(mText, title);
                                    } else {
                                        mText.setText(title);
                                    }
                                    ll.addView(mText);
                                    
                                    ll.setClickable(true);
                                    ll.setFocusable(true);
                                    // The row carries the raw title as its tag, so a handler can
                                    // recover the title from the row.
                                    ll.setTag(title);
                                    
                                    // Rows are appended, so entries appear in the order
                                    // getUserInfo returns them.
                                    LinearLayout llc = (LinearLayout)findViewById(R.id.container);
                                    llc.addView(ll);
                                }
                            }
                        }
                    });
                    
                }
            }).start();
        } else {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        findViewById(R.id.llContactView).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvContactName)).setText(contactInfo.getName());

                        // State text appears only for defined, visible states. A disabled status
                        // and status -1 get their own blocked strings; any other status shows the
                        // lower-cased state name.
                        if (contactInfo.getState() != ContactInfo.STATE_UNDEFINED && contactInfo.getState() != ContactInfo.STATE_INVISIBLE) {

                            if (contactInfo.getStatus() == ContactInfo.STATUS_DISABLED) {

                                ((TextView) findViewById(R.id.tvState))
                                        .setText(getString(R.string.contact_blocked));

                            } else if (contactInfo.getStatus() == -1) {

                                ((TextView) findViewById(R.id.tvState))
                                        .setText(getString(R.string.contact_blocked_));
                            } else {

                                ((TextView) findViewById(R.id.tvState))
                                        .setText(getString(MobileApplication.getResourceStateString(contactInfo.getState())).toLowerCase());
                            }
                        } else {

                            findViewById(R.id.tvState).setVisibility(View.GONE);
                        }

                        // The birthday is hidden here, but update still reads its text and skips
                        // the value when parsing fails.
                        findViewById(R.id.etBirthday).setVisibility(View.GONE);

                        emaillist = contactInfo.getEmailDetails();

                        if (emaillist != null) {

                            // Only the first email detail is displayed; the loop breaks after one.
                            for (ContactInfo.Detail d : emaillist) {
                                ((TextView) findViewById(R.id.etEMail)).setText(d.toString());
                                break;
                            }
                        }

                        // Country is stored as a country code. An empty value falls back to the
                        // device locale's country, and a code not found in locales leaves index 0
                        // selected. The spinner is then disabled so the value is display-only.
                        ContactInfo.Detail detail = contactInfo.getUserDetail("Country".toLowerCase());

                        if (detail != null && detail.getValue() != null) {

                            String cc = (String) detail.getValue();

                            if (cc == null || cc.length() == 0)
                                cc = Locale.getDefault().getCountry();

                            int select = 0;

                            for (int i = 0; i < locales.size(); i++) {

                                if (locales.get(i).getCountryCode().equals(cc)) {
                                    select = i;
                                    break;
                                }
                            }
                            country_spinner.setSelection(select);
                            country_spinner.getSelectedView().setEnabled(false);
                            country_spinner.setEnabled(false);
                        }

                        ContactInfo.Detail gender = contactInfo.getUserDetail("gender");
                        // The gender spinner is always disabled. A stored value is an integer
                        // index into gender_array, e.g. "1" selects the second entry. A
                        // non-numeric value throws, and the outer catch then skips the About and
                        // web fields.
                        findViewById(R.id.spinner).setEnabled(false);
                        
                        if (gender != null && gender.getValue() != null) {

                            String dgg[] = getResources().getStringArray(R.array.gender_array);

                            int index = Integer.parseInt(gender.getValue().toString());

                            Spinner mGendgerSpinner = (Spinner) findViewById(R.id.spinner);
                            mGendgerSpinner.setSelection(index);
                        }

                        ContactInfo.Detail about = contactInfo.getUserDetail("About".toLowerCase());

                        if (about != null && about.getValue() != null) {

                            ((TextView) findViewById(R.id.etInfo)).setText(about.getValue().toString());
                        }

                        ContactInfo.Detail webpage = contactInfo.getUserDetail("userpage");

                        if (webpage != null && webpage.getValue() != null) {

                            String ss = webpage.getValue().toString();
                            SpannableString linkString = new SpannableString(ss);

                            if (ss.startsWith("www.")) ss = "http://" + ss;

                            if (!ss.startsWith("http://") && !ss.startsWith("https://"))
                                ss = "http://" + ss;

                            linkString.setSpan(new URLSpan(ss), 0, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            TextView mWebView = (TextView) findViewById(R.id.etWeb);
                            mWebView.setText(linkString);
                            // LinkMovementMethod lets the URLSpan respond to taps; it is set only
                            // if not already present.
                            if (!(mWebView.getMovementMethod() instanceof LinkMovementMethod)) {
                                mWebView.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            });
        }
    }

    /**
     * Saves when the OK item is chosen. Phone and email rows are synced first, each request on its
     * own thread. The avatar and contact info are then sent on another worker thread, which sets
     * RESULT_OK and finishes. Text fields enter the profiles map only when non-empty; country and
     * gender are included whenever available.
     */
    private void update() {

        update("phone");
        update("email");
        Map profiles = new HashMap();

        if (((EditText) findViewById(R.id.etFirstName)).getText().toString().length() > 0) {
            profiles.put("FirstName".toLowerCase(), ((EditText) findViewById(R.id.etFirstName)).getText().toString());
        }

        if (((EditText) findViewById(R.id.etLastName)).getText().toString().length() > 0) {
            profiles.put("LastName".toLowerCase(), ((EditText) findViewById(R.id.etLastName)).getText().toString());
        }

        if (((EditText) findViewById(R.id.etDisplayname)).getText().toString().length() > 0) {
            profiles.put("displayname".toLowerCase(), ((EditText) findViewById(R.id.etDisplayname)).getText().toString());
        }

        // Guarded because the spinner and locales are set up only on the non-"@" path of onCreate.
        if (country_spinner != null && locales != null) {
            int position = country_spinner.getSelectedItemPosition();
            SpinnerLocaleObject locale = locales.get(position);
            profiles.put("Country".toLowerCase(), locale.getCountryCode());
        }

        try {
            String sdate = ((TextView) findViewById(R.id.etBirthday)).getText().toString();
            // dd.MM.yyyy text becomes epoch milliseconds, e.g. "05.03.1990" is parsed as midnight
            // in the default time zone. Any parse failure, including empty text, omits the key.
            Date d = S1FMT.parse(sdate);
            long l = d.getTime();

            profiles.put("Birthday".toLowerCase(), l);
        } catch (Exception e) {
        }

        String dgg[] = getResources().getStringArray(R.array.gender_array);
        // Gender is stored as the spinner position, the same index setInfo reads back.
        profiles.put("gender", ((Spinner) findViewById(R.id.spinner)).getSelectedItemPosition());

        String about = ((EditText) findViewById(R.id.etInfo)).getText().toString().trim();
        if (about.length() > 0) {
            profiles.put("About".toLowerCase(), about);
        }

        String webpage = ((EditText) findViewById(R.id.etWeb)).getText().toString().trim();
        if (webpage.length() > 0) {
            profiles.put("userpage", webpage);
        }

        // Uploading and sending run off the UI thread because the connector and SendRequest calls
        // are not made on the main thread anywhere in this activity.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The bitmap is written to a file named from the user id plus "ava" and is
                    // uploaded only if that file exists. The boolean passed to setContactInfo
                    // reports whether a new icon was picked.
                    if (currenticon != null) {

                        File file = FileUtils.getFileFromImage(ContactProfileActivity.this,contactInfo.getUserID()+"ava", 
                                currenticon);

                        if (file != null && file.exists()) {
                            ClientSingleton.getClientConnector().setAvatar(contactInfo, file);
                        }
                    }

                    SendRequest.setContactInfo(ContactProfileActivity.this, contactInfo, (currenticon != null) ? true : false);

                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                // The result and finish follow whether or not the requests threw.
                setResult(RESULT_OK);
                finish();

            }
        }).start();
    }

    /**
     * Reads each row registered for the type. The TextView whose tag starts with the type supplies
     * the value; a checkbox tagged "plevel" sets the public flag and any other checkbox sets the
     * notify flag. Each row is sent on its own thread, so the order of requests across rows is not
     * fixed. The collected values are then compared with the old phone list.
     */
    private void update(String uptype) {

        Hashtable<String, View> rowViews = uptype.startsWith("phone") ? phoneViews : emailViews;

        List<String> emails = new ArrayList();
        boolean level = false, notifylevel = false;
        String email = "";
        // Hashtable enumeration order is unrelated to insertion order, so rows are not visited in
        // display order.
        for (final Enumeration<View> i = rowViews.elements(); i.hasMoreElements(); ) {

            TableRow row = (TableRow) i.nextElement();
            final String tag = (String) row.getTag();
            ArrayList<View> views = MobileApplication.getInstance().getAllChildren(row);
            int count = views.size();
            for (int j = 0; j < count; j++) {
                View v = views.get(j);

                if (v instanceof TextView) {
                    if (((TextView) v).getTag().toString().startsWith(uptype)) {
                        email = ((TextView) v).getText().toString();
                        emails.add(email);
                    }
                }

                // The second test matches the checkbox class by its name string as well as by
                // instanceof.
                if (v instanceof AppCompatCheckBox || v.getClass().toString().equals("class android.support.v7.widget.AppCompatCheckBox")) {
                    if (((String) v.getTag()).equals("plevel"))
                        level = ((AppCompatCheckBox) v).isChecked();
                    else
                        notifylevel = ((AppCompatCheckBox) v).isChecked();
                }
            }

            // Copied into finals so each thread captures this row's values, not the loop's later
            // ones.
            final String rowEmail = email;
            final boolean rowLevel = level;
            final boolean rowNotifylevel = notifylevel;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    String code = null;
                    // Rows from onCodeEntered carry ".code.<country>" in their tag. For those
                    // rows, a request holding the tag text from its last dot onward is sent before
                    // the value itself.
                    if (tag.indexOf(".code.") != -1) {
                        code = tag.substring(tag.lastIndexOf("."));
                    }

                    if (code != null) {
                        Map umap = new HashMap();
                        umap.put("code", code);
                        SendRequest.updateUserContact(ContactProfileActivity.this, umap);
                    }

                    Map emap = new HashMap();
                    // Phone rows use the "mobile" key and email rows the "email" key; both flags
                    // are sent as 1 or 0.
                    emap.put(uptype.startsWith("phone") ? "mobile" : "email", rowEmail);
                    emap.put("plevel", rowLevel ? 1 : 0);
                    emap.put("nlevel", rowNotifylevel ? 1 : 0);

                    SendRequest.updateUserContact(ContactProfileActivity.this, emap);
                }
            }).start();
        }

        List<ContactInfo.Detail> old = uptype.startsWith("phone") ? phonelist : emaillist;

        // Removal runs only for phones: each old number missing from the collected values gets its
        // own remove request on a separate thread.
        if (uptype.startsWith("phone") && old != null) {
            for (ContactInfo.Detail spn : old) {
                final String oldNumber = spn.toString();
                if (!emails.contains(oldNumber)) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            Map cmap = new HashMap();
                            cmap.put(uptype.startsWith("phone") ? "mobile" : "email", oldNumber);
                            SendRequest.removeUserContact(ContactProfileActivity.this, cmap);
                        }
                    }).start();
                }
            }
        }
    }

    private void setButtonsVisible(String buttontype) {

        Hashtable<String, View> rowViews = buttontype.startsWith("phone") ? phoneViews : emailViews;

        List<String> emails = new ArrayList<String>();
        for (Enumeration<View> i = rowViews.elements(); i.hasMoreElements(); ) {

            TableRow row = (TableRow) i.nextElement();
            String tag = (String) row.getTag();
            ArrayList<View> views = MobileApplication.getInstance().getAllChildren(row);
            int count = views.size();
            for (int j = 0; j < count; j++) {
                View v = views.get(j);

                if (v instanceof ImageButton) {
                    v.setVisibility(View.VISIBLE);
                } else if (v instanceof AppCompatCheckBox || v.getClass().toString().equals("class android.support.v7.widget.AppCompatCheckBox")) {


                    v.setEnabled(true);
                }
            }
        }
    }

    /**
     * The OK item saves through update; it is hidden in accept and view modes, where the screen is
     * read-only.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        getMenuInflater().inflate(R.menu.ok_menu, menu);

        MenuItem mi = menu.findItem(R.id.action_ok);

        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.nav_done, true);
        mi.setIcon(new BitmapDrawable(getResources(), bitmap));
        mi.setVisible(!isAcceptMode && !isView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Toolbar home cancels. OK triggers update, which finishes the activity itself once its
        // worker thread is done.
        switch (id) {
            case android.R.id.home:
                Log.e("onActivityResult", " RESULT_CANCELED="+RESULT_CANCELED);
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.action_ok:
                update();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For the add-contact result, a number together with a country code takes precedence over
        // an email. A result carrying neither adds nothing.
        switch (requestCode) {
            case FILE_SELECT_CODE:

                if (resultCode == RESULT_OK) {

                    // The picked image is decoded on a worker thread inside setUserIcon.
                    setUserIcon(data.getData());
                }
                break;
            case ADD_CONTACT_ACTIVITY:

                if (resultCode == RESULT_OK){
                    String email = data.getStringExtra("email");
                    String number = data.getStringExtra("number");
                    boolean isPublick = data.getBooleanExtra("public", false);
                    boolean isNotifi = data.getBooleanExtra("notify", false);
                    String code = data.getStringExtra("code");
                    if (number != null && code != null && number.length() != 0 && code.length() != 0){

                        onCodeEntered(number, code, isPublick, isNotifi);

                    } else if (email != null && email.length() != 0){

                        onEmailEntered(email, isPublick, isNotifi);
                    }
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.fab:

                // In accept mode the button sends an invite. Otherwise it returns result code 13
                // with the contact id and finishes after 500 ms.
                if (isAcceptMode) {

                    sendRequest(false);

                } else {

                    Intent intent = new Intent();
                    intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
                    setResult(13, intent);

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mHandler.removeCallbacks(this);
                            finish();
                        }
                    }, 500);
                }
                break;

            case R.id.ivAction:
                // A defined, visible contact is called directly and the screen cancels after 500
                // ms. Otherwise sendRequest(true) dials and finishes with RESULT_OK.
                if (contactInfo.getState() != ContactInfo.STATE_UNDEFINED && contactInfo.getState() != ContactInfo.STATE_INVISIBLE) {
                    try {
                        MobileApplication.makeCall(contactInfo.getNumber(), false);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mHandler.removeCallbacks(this);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }, 500);

                } else {
                    sendRequest(true);
                }
                break;

            case R.id.ivMenu:
                Intent intent = new Intent();
                intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
                // Returns result code 11 with the contact id and finishes at once, with no delay.
                setResult(11, intent);
                super.finish();
                break;

            case android.R.id.home:
            case R.id.ivHome:
                Log.e("onActivityResult", " RESULT_CANCELED="+RESULT_CANCELED);
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * The finish is posted first with a 200 ms delay, but when called from onClick it can run only
     * after this method returns on the UI thread. So the call, or the invite and reload broadcast,
     * complete before the activity finishes with RESULT_OK. Exceptions are logged and do not stop
     * the finish.
     */
    public void sendRequest(boolean isCall) {
        fab.hide();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setResult(RESULT_OK);
                mHandler.removeCallbacks(this);
                finish();
            }
        }, 200);

        // The invite message is a localized string sent along with the contact.
        String invitationtext = getString(R.string.add_invite);



        try {

            if (isCall) {
                MobileApplication.makeCall(contactInfo.getNumber(), false);
            } else {
                MobileApplication.toLog(toString(), "ContactProfileActivity sendRequest :"+contactInfo.hashCode()
                        +" contactInfo="+contactInfo);
                SendRequest.sendInviteContact(ContactProfileActivity.this, contactInfo, invitationtext);
                // The RELOAD_CONTACTS broadcast carries the contact id so that receivers can
                // refresh that contact.
                Intent intent = new Intent(Constants.RELOAD_CONTACTS);
                intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
                sendBroadcast(intent);
            }

        } catch (Exception e) {

            MobileApplication.errorToLog(e);
        }
    }

    private void createPopup() {
        PopupMenu popup = new PopupMenu(ContactProfileActivity.this, ibMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                switch (id) {
                    case R.id.action_add_email:
                        Intent intent = new Intent(ContactProfileActivity.this, ProfileAddContactsActivity.class);
                        startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Seeds the picker from the birthday text: "05.03.1990" gives day 5, month 2 (zero-based) and
     * year 1990. Missing tokens stay 0, and a non-numeric token throws NumberFormatException.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DATE:

                String dd = ((TextView) findViewById(R.id.etBirthday)).getText().toString();

                StringTokenizer st = new StringTokenizer(dd, ".");

                int d = 0;
                int m = 0;
                int y = 0;
                if (st.hasMoreElements()) {
                    d = new Integer((String) st.nextToken()).intValue();
                }
                if (st.hasMoreElements()) {
                    String mm = (String) st.nextElement();
                    m = new Integer(mm).intValue() - 1;
                }
                if (st.hasMoreElements()) {
                    String yy = (String) st.nextElement();
                    y = new Integer(yy).intValue();
                }

                DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {

                        // Writes the date back as dd.MM.yyyy with zero padding, e.g. month index 2
                        // and day 5 become "05.03.", matching S1FMT so update can parse it.
                        String sm = String.valueOf(monthOfYear + 1);
                        if (sm.length() == 1) {
                            sm = "0" + sm;
                        }
                        String sd = String.valueOf(dayOfMonth);
                        if (sd.length() == 1) {
                            sd = "0" + sd;
                        }

                        ((TextView) findViewById(R.id.etBirthday)).setText(sd + "." + sm + "." + year);
                    }
                };
                // The picker's month is zero-based, which is why the seed month was reduced by one
                // above.
                return new DatePickerDialog(ContactProfileActivity.this, callback, y, m, d);

        }
        return super.onCreateDialog(id);
    }

    /**
     * Offers any app that can open image content. When no such app exists, a Snackbar is shown on
     * the tapped view.
     */
    private void showFileChooser(View view) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.chat_image_title)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {

            Snackbar.make(view, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction("Error", null).show();
        }
    }

    /**
     * Appends a phone row whose index is one past the current row count, so the first row is
     * "phone.1", and whose tag carries the country code.
     */
    private void onCodeEntered(String number, String countryCode, boolean ispublic, boolean isnotify) {

        if (number != null && countryCode != null && number.length() != 0 && countryCode.length() != 0) {

            addLine(number, countryCode, ispublic, isnotify, true, (phoneViews.size()+1));
        }
    }

    /**
     * Appends an email row, indexed like phone rows but with no country code in its tag.
     */
    private void onEmailEntered(String email, boolean ispublic, boolean isnotify) {

        if (email != null && email != null){

            addLine(email, null, ispublic, isnotify, false, (emailViews.size()+1));
        }

    }

    /**
     * Resolves a file path on a worker thread: content URIs through the media DATA column, file
     * URIs through their path, and FileUtils.getPath as the fallback when either yields null.
     */
    private void setUserIcon(final Uri uri) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                String path = null;

                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Query and close failures are swallowed so that the fallback below still gets a
                // chance.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    try {
                        Cursor cursor = getContentResolver().query(uri,
                                filePathColumn,
                                null,
                                null,
                                null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                                if (cursor.moveToFirst()) {
                                    path = cursor.getString(column_index);
                                }
                            } finally {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    path = uri.getPath();
                }
                if (path == null) {
                    path = FileUtils.getPath(ContactProfileActivity.this, uri);
                }

                int imgWidth = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_width);
                int imgHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avattar_height);

                // Scales to at least the menu dimensions, and to the app bar size once that is
                // known. Before layout, appWidth and appHeight are -1, so max picks the
                // dimensions.
                Bitmap bitmap = ScalingUtilities.extractThumbnail(path, Math.max(imgWidth, appWidth), Math.max(imgHeight, appHeight));

                // An image that cannot be decoded leaves both the displayed avatar and currenticon
                // unchanged.
                if (bitmap == null) return;

                currenticon = bitmap;

                // View changes go through mHandler. The title background and the default avatar
                // are cleared so the new bitmap shows.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        ((MovieViewer) findViewById(R.id.ivAvatar)).setImageBitmap(currenticon);
                        if (Build.VERSION.SDK_INT > 15) {
                            findViewById(R.id.llTitles).setBackground(null);
                        } else {
                            findViewById(R.id.llTitles).setBackgroundDrawable(null);
                        }
                        ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                    }
                });

                if (path != null) {
                    final File file = new File(path);
                    // GIF files are also handed to the MovieViewer so the avatar animates; the
                    // still bitmap posted above shows until then.
                    if (MovieFileData.checkGifFormat(file)){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MovieViewer movieViewer = (MovieViewer) findViewById(R.id.ivAvatar);
                                movieViewer.setMovieFileData(new MovieFileData(null, file));
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * Starts the avatar load on a new thread, then runs setInfo on the calling thread, so field
     * filling does not wait for the avatar. Both results reach the views through the UI thread.
     */
    private void getAvatar() {

        Runnable avatarLoader = new Runnable() {

            @Override
            public void run() {

                Bitmap bitmap;

                if (contactInfo.hasAvatar()) {
                    bitmap = null;
                    try {

                        // The avatar is fetched as a file and scaled to the app bar size captured
                        // in onGlobalLayout; GIF files also feed the MovieViewer.
                        final File file = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                        bitmap = MobileApplication.getInstance().getImageCache()
                                .getProfileAvatar(file, appWidth, appHeight);

                        if (MovieFileExecutor.checkGifFormat(file)){

                            ContactProfileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MovieViewer movieViewer = (MovieViewer) findViewById(R.id.ivAvatar);
                                    movieViewer.setMovieFileData(new MovieFileData(null, file));
                                }
                            });
                        }

                    } catch (Exception e) {

                        MobileApplication.errorToLog(e);
                    }
                } else {

                    bitmap = null;
                }

                Bitmap logoBitmap = null;

                // With no avatar, or a failed load, a white account logo drawn with size argument
                // 150 goes into the default-avatar view instead.
                if (bitmap == null) {
                    try {
                        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                        logoBitmap = imageCache.svgBitmapSmallLogo(R.raw.ic_account_big_white, 150);

                    } catch (Exception ex) {

                        MobileApplication.errorToLog(ex);
                    }
                }

                // Copied into finals for the posted runnable, which decides between avatar and
                // logo.
                final Bitmap avatar = bitmap;
                final Bitmap logo = logoBitmap;

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (avatar != null) {

                            ((MovieViewer) findViewById(R.id.ivAvatar)).setImageBitmap(avatar);
                            if (Build.VERSION.SDK_INT > 15) {
                                findViewById(R.id.llTitles).setBackground(null);
                            } else {
                                findViewById(R.id.llTitles).setBackgroundDrawable(null);
                            }
                            ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                        } else {
                            ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(logo);
                        }
                        // The progress container is hidden in both cases once the avatar step
                        // ends.
                        findViewById(R.id.pbcontainer).setVisibility(View.GONE);
                    }
                });
            }
        };

        new Thread(avatarLoader).start();
        setInfo();
    }

    /**
     * Builds a three-column table row: an icon column (phone icon only for phone rows), the value
     * text, and a spacer of profile_image_width. The row and its text share the tag
     * "type.index[.code.country]", e.g. "phone.2.code.44", and update relies on the text's tag
     * starting with the type.
     */
    private void addLine(String number, String countryCode, boolean ispublic, boolean isnotify, boolean ismobile, int idx) {

        String uptype = ismobile ? "phone" : "email";
        String parentTag = uptype + "."+idx + (countryCode!=null ? ".code."+countryCode : "");
        Hashtable<String, View> rowViews = ismobile ? phoneViews : emailViews;

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        TableRow trRow = new TableRow(this);
        trRow.setTag(parentTag);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        
        trRow.setLayoutParams(layoutParams);
        // The icon column width comes from profile_margin_left; w is reused afterwards for the
        // spacer width.
        int w = (int)MobileApplication.getInstance().getResources().getDimension(R.dimen.profile_margin_left);
        LinearLayout llImage = new LinearLayout(this);
        TableRow.LayoutParams trlImage = new TableRow.LayoutParams(w, TableRow.LayoutParams.MATCH_PARENT);
        llImage.setLayoutParams(trlImage);
        llImage.setOrientation(LinearLayout.HORIZONTAL);
        llImage.setGravity(Gravity.CENTER);
        trRow.addView(llImage);
        
        w = (int)MobileApplication.getInstance().getResources().getDimension(R.dimen.profile_image_width);
        
        ImageView mImage = new ImageView(this);
        TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        mImage.setLayoutParams(trlp);
        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.ic_phone_black, false);
        if (ismobile)
            mImage.setImageBitmap(bitmap);

        llImage.addView(mImage);
        
        LinearLayout llText = new LinearLayout(this);
        TableRow.LayoutParams trlParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        trlParams.weight = 1f;
        trRow.addView(llText);
        llText.setOrientation(LinearLayout.HORIZONTAL);

        TextView mProfileData = new TextView(this);
        llText.addView(mProfileData);
        mProfileData.getLayoutParams().width = TableLayout.LayoutParams.MATCH_PARENT;
        mProfileData.getLayoutParams().height = TableLayout.LayoutParams.MATCH_PARENT;
        mProfileData.setTextSize(16);
        mProfileData.setTag(parentTag);
        mProfileData.setTextColor(getResources().getColor(R.color.tr85black));

        int padding = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_number_padding);
        mProfileData.setPadding(0, padding, padding, padding);
        mProfileData.setText(number);
        
        mProfileData.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Tapping a phone value places a call through ACTION_CALL on a "tel:" URI; tapping an
        // email value opens a "mailto:" composer in a new task.
        mProfileData.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                if (ismobile){
                    String uri = "tel:"+number;
                    Intent intent = new Intent(Intent.ACTION_CALL,  Uri.parse( uri));
                    startActivity(intent);
                } else  {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/plain");
                    i.setData(Uri.parse("mailto:"+number));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        // Uses the theme's selectableItemBackground so the value shows press feedback. The
        // TypedArray is recycled right after its id is read.
        int[] attrs = new int[]{ R.attr.selectableItemBackground };
        TypedArray ty = obtainStyledAttributes(attrs);
        mProfileData.setBackgroundResource(ty.getResourceId(0, 0));
        ty.recycle();

        mProfileData.setClickable(true);
        mProfileData.setFocusable(true);

        LinearLayout spacer = new LinearLayout(this);
        TableRow.LayoutParams spacerParams = new TableRow.LayoutParams(w, TableRow.LayoutParams.MATCH_PARENT);
        spacer.setLayoutParams(spacerParams);
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setGravity(Gravity.CENTER);
        trRow.addView(spacer);

        

        // Registered in the map before being added to the table; update finds rows only through
        // this map.
        rowViews.put(parentTag, trRow);

        if (ismobile){
            llPhones.addView(trRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            // Relayouts the table and the scrolling body so the new row takes space at once.
            llPhones.requestLayout();
            findViewById(R.id.content_body).requestLayout();
        } else {
            llEmails.addView(trRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            llEmails.requestLayout();
        }
    }
    
    private boolean isHaveSession() {
        
        SessionInfo sessionInfo = null;
        try {
            sessionInfo = MobileApplication.getInstance().getContactSessionInfo(contactInfo.getUserID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return (sessionInfo!=null);
    }

    /**
     * Converts a hex code point above FFFF into its UTF-16 pair. For "1F600": 0x1F600 - 0x10000 =
     * 0xF600 (62976); 62976 / 1024 = 61 (0x3D), so high = 0xD83D; 62976 % 1024 = 512 (0x200), so
     * low = 0xDE00. Each half is rebuilt from a backslash-u escape, and parse errors are printed
     * and yield an empty string.
     */
    private String getSurrogatePair(String unicode) {

        String s = "";

        try {
            unicode = unicode.trim();

            double H = Math.floor((Long.parseLong(unicode, 16) - 0x10000) / 0x400) + 0xD800;
            double L = (Long.parseLong(unicode, 16) - 0x10000) % 0x400 + 0xDC00;

            Log.e(getClass().getSimpleName(), "Long.toHexString((int)H).toUpperCase()="+ Long.toHexString((int)H).toUpperCase()
                    +" Long.toHexString((int)L).toUpperCase()="+Long.toHexString((int)L).toUpperCase());
            s = StringEscapeUtils.unescapeJava("\\u"+Long.toHexString((int)H).toUpperCase())
                    + StringEscapeUtils.unescapeJava("\\u" + Long.toHexString((int) L).toUpperCase());
        } catch (Exception e){
            e.printStackTrace();
        }

        return s;
    }

    private boolean isLink(String title){
        boolean link = !title.startsWith(ClientSingleton.LOCATION_PREFIX)
                && (title.indexOf("http://")!=-1 || title.indexOf("https://")!=-1 || title.indexOf("www.")!=-1);

        return link;
    }
    
    /**
     * Adds a ClickableSpan over the same range, with the same flags, as the given URLSpan; its
     * click only logs, and the URLSpan itself stays in place.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                MobileApplication.toLog(toString(), "cklick");
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
    }

    protected void setTextViewHTML(TextView text, String html)
    {

        CharSequence sequence = Html.fromHtml( "<a href='"+html.replace("www.", "http://")+"'><u>"+html+"</u></a>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            MobileApplication.toLog(toString(), "span="+span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what lets the spans receive taps inside a plain TextView.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
