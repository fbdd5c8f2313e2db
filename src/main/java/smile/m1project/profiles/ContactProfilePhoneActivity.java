/*
 * Shows a read-only profile of one address-book contact. onCreate takes the ContactInfo from the
 * application's parcel list, sets up the toolbar and a placeholder avatar, and then calls
 * getContactsInfo. getContactsInfo queries ContactsContract using the contact's "cursorId" detail
 * and fills in phone and email rows through addLine, the birthday field and the preselected
 * country. A one-shot global layout listener waits until the app bar has been measured, loads the
 * real avatar on a worker thread at least that size, and posts it to the avatar views. Tapping a
 * phone row places a call, and tapping an email row opens a mailto intent.
 */
package smile.m1project.profiles;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;
import smile.android.api.util.SpinnerLocaleObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.MovieViewer;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * Inherits the permission flow of PermissionRequestActivity and acts as its own click listener,
 * but only for the back button.
 */
public class ContactProfilePhoneActivity extends PermissionRequestActivity implements View.OnClickListener {


    private boolean namePoolDown;

    private String scontact_types[];
    private String scontact_addresses[];
    private String scontact_jobs[];


    private Hashtable<String, String> contact_names = new Hashtable<>();
    private Hashtable<String, String> contact_ns = new Hashtable<>();

    private Hashtable<String, String> contact_jobs = new Hashtable<>();
    private Hashtable<String, String> contact_js = new Hashtable<>();

    private Hashtable<String, String> contact_addresses = new Hashtable<>();
    private Hashtable<String, String> contact_as = new Hashtable<>();


    /**
     * Tables that addLine fills. onCreate empties them first, so each child count begins at zero.
     */
    private TableLayout llPhones, llEmails;
    /**
     * Maps each row name, such as "phone.0" or "email.3", to its TableRow. addLine writes to these
     * maps.
     */
    private Hashtable<String, View> phoneViews = new Hashtable<>();
    private Hashtable<String, View> emailViews = new Hashtable<>();


    private List<ContactInfo.Detail> phonelist;
    private List<ContactInfo.Detail> emaillist;


    public Hashtable<String, List> contacts = new Hashtable<>();
    public Hashtable<String, List> jobs = new Hashtable<>();
    public Hashtable<String, List> addresses = new Hashtable<>();


    private int currentPhone = 1;
    private int currentAddress = 1;
    private int currentJob = 1;

    private Bitmap currenticon;

    private ImageCache imageCache = MobileApplication.getInstance().getImageCache();

    private final int FILE_SELECT_CODE = 40;
    private final int DIALOG_DATE = 41;


    /**
     * Stay at -1 until ogl records the measured app bar size. The avatar thread reads them only
     * after that point.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    /**
     * Used only to put a fallback date in the birthday field when the birthday query returns no
     * cursor.
     */
    private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    private final int ADD_CONTACT_ACTIVITY = 44001;

    private ImageButton ibMenu;
    private ContactInfo contactInfo;
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_profile_scrolling_activity);
        getIntent();
        // The activity expects a ContactInfo at index 0 of the shared parcel list before launch.
        // Any other type fails the cast and onCreate ends there.
        contactInfo = (ContactInfo) MobileApplication.
                getInstance().
                getParsel().
                get(0);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        imageCache.getSvgBitmap(R.raw.ic_mesage_white, false);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating action button is hidden because this profile is read-only.
        fab.setVisibility(View.GONE);


        ImageView ivAvatar = findViewById(R.id.ivImage1);
        Bitmap defaultAvatar = imageCache.getSvgBitmap(R.raw.ic_account_big, false);
        ivAvatar.setImageBitmap(defaultAvatar);


        ImageButton ibNamePoolDown = (ImageButton) findViewById(R.id.ibNamePoolDown);
        Bitmap arrowdown = imageCache.getSvgBitmap(R.raw.ic_expand_more_black, false);

        ibNamePoolDown.setImageBitmap(arrowdown);
        ibNamePoolDown.setOnClickListener(this);
        TextView tvTtl = (TextView) findViewById(R.id.tvTitle);
        tvTtl.setText(getString(R.string.profile_contact_title));




        appBarLayout = findViewById(R.id.app_bar);
        // Registered before the content is filled, so the avatar load waits for the first layout
        // pass, when the app bar has real width and height.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
        llPhones = (TableLayout) findViewById(R.id.llPhones);
        // Clearing both tables here is what makes getChildCount a valid 0-based index for naming
        // rows in addLine.
        llPhones.removeAllViews();
        llEmails = (TableLayout) findViewById(R.id.llEmails);
        llEmails.removeAllViews();


        ImageCache cacheManager = MobileApplication.getInstance().getImageCache();


        ImageButton ivAction = (ImageButton) findViewById(R.id.ivAction);
        ivAction.setVisibility(View.GONE);

        ImageButton ivHome = (ImageButton) findViewById(R.id.ivHome);
        Bitmap homeicon = cacheManager.getSvgBitmap(R.raw.ic_arrow_back_white);
        ivHome.setImageBitmap(homeicon);
        ivHome.setOnClickListener(this);

        ibMenu = (ImageButton) findViewById(R.id.ivMenu);
        ibMenu.setVisibility(View.GONE);

        TextView tvContactName = findViewById(R.id.tvContactName);
        tvContactName.setText(contactInfo.getName());

        // Keeps the soft keyboard hidden when the screen opens, since the profile has no editable
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // A failure partway through, such as a missing cursorId detail, is only logged. Rows
            // added before the failure stay on screen.
            getContactsInfo();
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }


        setMode();
    }


    /**
     * One-shot listener. It records the app bar size, loads the avatar off the UI thread, and then
     * unregisters itself.
     */
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout
                    .getWidth();
            appHeight = appBarLayout
                    .getHeight();
            // The avatar file fetch and bitmap decoding run on a separate thread so the UI thread
            // is not blocked. Contacts without an avatar keep the default image.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(contactInfo.hasAvatar()) {

                        try{
                            int menuWidth =
                                    MobileApplication.
                                            getInstance().
                                            getResources().
                                            getDimensionPixelSize(R.dimen.menu_width);

                            int menuAvatarHeight =
                                    MobileApplication.
                                            getInstance().
                                            getResources().
                                            getDimensionPixelSize(R.dimen.menu_avattar_height);
                            // The thumbnail is at least as large as both the menu dimension and
                            // the app bar. For example, menu_width 300 px against an app bar 1080
                            // px wide gives 1080.
                            int thumbnailWidth = Math.max(menuWidth, appWidth);
                            int thumbnailHeight = Math.max(menuAvatarHeight, appHeight);
                            File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                            ImageCache imageCache = MobileApplication.getInstance().getImageCache();

                            Bitmap bitmap = imageCache.getProfileAvatar(avatar,thumbnailWidth,thumbnailHeight);
                            View view = findViewById(R.id.ivAvatar);
                            // The decoded bitmap is applied on the UI thread 50 ms later. That
                            // step also clears the default avatar image so it does not show behind
                            // the photo.
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MovieViewer)findViewById(R.id.ivAvatar)).setImageBitmap(bitmap);
                                    ((ImageView)findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                                    findViewById(R.id.ivAvatar).removeCallbacks(this);
                                }
                            },50);
                            // GIF avatars also get MovieFileData so the viewer can animate them.
                            // Other formats show only the static bitmap.
                            if(MovieFileData.checkGifFormat(avatar)){
                                MovieViewer movieViewer = (MovieViewer)findViewById(R.id.ivAvatar);
                                MovieFileData movieFileData = new MovieFileData(null,avatar);
                                movieViewer.setMovieFileData(movieFileData);
                            }

                        }catch (Exception e){
                            MobileApplication.errorToLog(e);
                        }

                    }
                }
            });
            th.start();
            // API 16 and above use removeOnGlobalLayoutListener, and older releases use the
            // earlier method name. Either way the listener runs only once, so the avatar loads a
            // single time.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                appBarLayout.
                        getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.
                        getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            }

        }
    };



    /**
     * Switches the shared layout to its view-only state: it shows the contact view and hides the
     * edit row and the state text.
     */
    private void setMode() {
        findViewById(R.id.llContactView).setVisibility(View.VISIBLE);
        findViewById(R.id.trContactView).setVisibility(View.GONE);
        findViewById(R.id.tvState).setVisibility(View.GONE);


    }

    /**
     * Inflates ok_menu and gives action_ok an SVG done icon. Selecting it is not handled in
     * onOptionsItemSelected, so it falls through to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        MenuItem menu_continue = menu.findItem(R.id.action_ok);
        Bitmap continue_button = imageCache.getSvgBitmap(R.raw.nav_done, true);
        BitmapDrawable icon = new BitmapDrawable(getResources(), continue_button);
        menu_continue.setIcon(icon);
        menu_continue.setVisible(true);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item closes the screen. Every item is still passed to the superclass
        // afterward.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {

        // Only the back controls are handled. Clicks from any other view that uses this listener
        // are ignored.
        switch (view.getId()) {
            case android.R.id.home:
            case R.id.ivHome:
                finish();
                break;
        }

    }



    /**
     * Builds one table row with three cells: a left cell profile_margin_left wide holding an icon
     * button, a weighted middle cell holding the clickable text, and an empty right cell
     * profile_image_width wide. The row is registered under a name made from the kind and count,
     * so phone with count 2 gives "phone.2". It is then appended to the matching table.
     */
    private void addLine(final String number, final boolean isphone, int count) {
        String name = null;


        Hashtable<String, View> current;

        if (isphone) {
            name = "phone." + count;
            current = phoneViews;
        } else {
            name = "email." + count;
            current = emailViews;
        }

        ImageCache cacheManager = MobileApplication.getInstance().getImageCache();
        //Add table row
        final TableRow tr = new TableRow(this);
        // The row and its text view share the same tag, so either one can be found by the name
        // stored in the views map.
        tr.setTag(name);
        TableRow.LayoutParams lp =
            new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        tr.setLayoutParams(lp);

        int ivleftwidth =
            (int) MobileApplication.
                getInstance().
                    getResources().
                    getDimension(R.dimen.profile_margin_left);
        LinearLayout layoutleft = new LinearLayout(this);
        layoutleft.setLayoutParams(
                new TableRow.LayoutParams(
                        ivleftwidth,
                        TableRow.LayoutParams.MATCH_PARENT
                )
        );
        layoutleft.setOrientation(LinearLayout.HORIZONTAL);
        layoutleft.setGravity(Gravity.CENTER);
        tr.addView(layoutleft);
        int width = (int) MobileApplication.getInstance().getResources().getDimension(R.dimen.profile_image_width);
        ImageButton iim = new ImageButton(this);
        iim.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                )
        );

        // Only phone rows get this icon. Email rows keep an empty button with only the white
        // background.
        Bitmap phoneicon = cacheManager.getSvgBitmap(R.raw.ic_phone_black, false);

        layoutleft.addView(iim);


        LinearLayout llmain;

        llmain = new LinearLayout(this);
        TableRow.LayoutParams lpr =
            new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                      TableRow.LayoutParams.MATCH_PARENT);
        // A weight of 1 lets the text cell take all the width left between the two fixed-width
        // side cells.
        lpr.weight = 1;
        llmain.setLayoutParams(lpr);

        tr.addView(llmain);


        TextView ll = new TextView(this);
        llmain.addView(ll);
        // Layout params exist only after addView, because the parent LinearLayout assigns them.
        // Reading them before the add would return null.
        ViewGroup.LayoutParams p = ll.getLayoutParams();
        p.width = TableRow.LayoutParams.MATCH_PARENT;
        p.height = TableRow.LayoutParams.MATCH_PARENT;
        ll.setTextSize(16f);

        ll.setTag(name);
        ll.setTextColor(getResources().getColor(R.color.tr85black));
        int padding = (int) MobileApplication.getInstance().getResources().
                getDimensionPixelSize(R.dimen.profile_number_padding);
        // There is no left padding, since the left cell already supplies the indent. The top,
        // right and bottom padding come from profile_number_padding.
        ll.setPadding(0, padding, padding, padding);
        ll.setText(number);
        ll.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (isphone) {
            iim.setImageBitmap(phoneicon);
        }
        iim.setBackgroundColor(getResources().getColor(R.color.white_white));
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isphone) {
                    // ACTION_CALL dials immediately instead of opening the dialer, which Android
                    // allows only when the app holds the CALL_PHONE permission.
                    String tel = "tel:" + number;
                    Intent phone =
                        new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                    startActivity(phone);

                } else {
                    Intent i =
                        new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/plain");
                    i.setData(Uri.parse("mailto:" + number));
                    // Starts the mail app in a new task, separate from this activity's stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        // Resolves the theme's selectableItemBackground so the text shows the standard pressed
        // feedback. The TypedArray is recycled once its resource id has been read.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = obtainStyledAttributes(attrs);
        ll.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();
        ll.setClickable(true);
        ll.setFocusable(true);

        LinearLayout layoutright = new LinearLayout(this);
        layoutright.setLayoutParams(
                new TableRow.LayoutParams(
                        width,
                        TableRow.LayoutParams.MATCH_PARENT
                )
        );
        layoutright.setOrientation(LinearLayout.HORIZONTAL);
        layoutright.setGravity(Gravity.CENTER);
        tr.addView(layoutright);

        //add row to table

        current.put(name, tr);
        if (isphone) {
            llPhones.addView(
                tr,
                new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
            );
            llPhones.requestLayout();

            // Phone rows also relayout the content body so the scrolling container adjusts to the
            // taller table.
            findViewById(R.id.content_body).requestLayout();

        } else {
            llEmails.addView(
                tr,
                new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
            );
            llEmails.requestLayout();

        }
    }


    /**
     * Runs four ContactsContract queries in order, all filtered by the contact's cursorId: phones,
     * emails, birthday event and postal address. Each result goes straight into the views. The
     * country and gender spinners are then disabled so they only display values.
     */
    private void getContactsInfo() throws Exception {
        String cursorId = "";
        // The spinner is filled with the full locale list before the address query, so the country
        // match below can index into the same list.
        List<SpinnerLocaleObject> countryCodes = ClientUtils.getLocales();

        Spinner countriesSpinner = findViewById(R.id.country_spinner);
        ArrayAdapter<SpinnerLocaleObject> spinnerArrayAdapter =
                new ArrayAdapter<SpinnerLocaleObject>(this, android.R.layout.simple_spinner_item, countryCodes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(spinnerArrayAdapter);


        // cursorId holds the address-book CONTACT_ID. If the detail is missing, toString throws
        // and onCreate logs the exception.
        cursorId = contactInfo.getCustomDetail("cursorId").toString();

//Phones

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{cursorId},
                null);
        if (phones != null) {
            while (phones.moveToNext()) {
                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (phone != null && phone.length() > 0) {
                    // Each added row raises the child count, so successive numbers are named
                    // phone.0, phone.1 and so on. Empty or null numbers are skipped.
                    addLine(phone, true, llPhones.getChildCount());
                }
            }
            phones.close();
        }


//Emails
        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{cursorId}, null);

        if (emails != null) {
            while (emails.moveToNext()) {

                String email = emails.getString(
                        emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                String emailType = emails.getString(
                        emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                // Unlike phones, email values are not checked for null or empty before a row is
                // added.
                addLine(email, false, llEmails.getChildCount());
            }
            emails.close();
        }



        //Birthday
        Cursor cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Event.START_DATE},
                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = '" +
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE +
                        "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " +
                        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                new String[]{cursorId},
                ContactsContract.Data.DISPLAY_NAME);
        if (cursor != null) {
            // With several birthday rows, each one overwrites the field, so the last row in
            // display-name order is shown. START_DATE is shown as stored, without reformatting.
            while(cursor.moveToNext())
            {
                String bd = cursor.getString(0);
                EditText dr = (EditText) findViewById(R.id.etBirthday);
                dr.setText(bd);
            }
            cursor.close();
        } else {
            EditText dr = (EditText) findViewById(R.id.etBirthday);
            // Without a cursor, the field shows time instant 0 in dd.MM.yyyy form, using the
            // device's default time zone.
            dr.setText(S1FMT.format(0));
        }

        // Reads every structured postal row for the contact. DATA10 below is the COUNTRY column of
        // StructuredPostal.
        Cursor addres = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{cursorId, StructuredPostal.CONTENT_ITEM_TYPE}, null);
        List<smile.android.api.util.SpinnerLocaleObject> tlist = new ArrayList<>();

        if (addres != null) {

            // Preselect the country of the first address that has one
            while (addres.moveToNext()) {
                String country = addres.getString(addres.getColumnIndex(StructuredPostal.DATA10));
                String gk = "";

                // Addresses with a blank country are skipped, so the next address can supply one.
                if(country == null || country.trim().length() == 0) continue;
                int ix = 0;
                for(int i = 0; i < countryCodes.size(); i++) {
                    gk = countryCodes.get(i).getCountryCode();
                    // Matches by substring of the locale's country code, or by the country's
                    // full name, and the first match in list order wins. When nothing matches,
                    // ix stays 0 and the first entry is selected.
                    Locale cl = new Locale("", gk);
                    // As an example, the country "Germany" against code "DE" fails the substring
                    // test but matches the display name. A short value such as "D" would match the
                    // first code that contains it.
                    if(gk.indexOf(country) != -1
                            || cl.getDisplayCountry().equalsIgnoreCase(country.trim())
                            || cl.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country.trim())) {
                        ix = i;
                        break;
                    }
                }
                countriesSpinner.setSelection(ix);
                // Only the first address with a non-blank country sets the selection. Any later
                // addresses are ignored.
                break;
            }

            addres.close();
        }
        // Both spinners are disabled because they only display values in this read-only profile.
        countriesSpinner.setEnabled(false);
        Spinner sex = findViewById(R.id.spinner);
        sex.setEnabled(false);
        String[] selected = getResources().
                getStringArray(R.array.gender_array);
        int selectedIt = 0;
        // The gender spinner always shows the first entry of gender_array, since no contact data
        // is read for it.
        sex.setSelection(selectedIt);

    }
}
