/*
 * Shows the signed-in user's own profile and lets them edit the display name, gender, country,
 * about text, web page, avatar image, and their first phone number and email. onCreate sets up
 * icons, the country spinner and a first ContactInfo. The app bar's first global layout records
 * its size and calls getAvatar. getAvatar reloads the user info on a worker thread, posts the name
 * and avatar to the UI through mHandler, and then calls setInfo to fill the fields and record
 * oldPhone and oldEmail. Saving runs update off the UI thread: it sends the profile map, uploads
 * any picked avatar, and opens ProfileAddContactsActivity when the email or phone differs from
 * those recorded values. onActivityResult then swaps the old contact for the new one, and picked
 * images reach update through setUserIcon and currentFileName.
 */
package smile.m1project.profiles.newprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.ClientUtils;
import smile.android.api.util.SpinnerLocaleObject;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.viewers.movie.MovieViewer;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;

import static smile.m1project.MobileApplication.errorToLog;
import static smile.m1project.MobileApplication.toLog;

/**
 * The activity is its own click listener, so the photo button, the action text and the home button
 * all go through onClick and are told apart there by view id.
 */
@SuppressWarnings("rawtypes")
public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private Hashtable<String, String> contact_names = new Hashtable<>();
    private Hashtable<String, String> contact_ns = new Hashtable<>();

    private Hashtable<String, String> contact_jobs = new Hashtable<>();
    private Hashtable<String, String> contact_js = new Hashtable<>();

    private Hashtable<String, String> contact_addresses = new Hashtable<>();
    private Hashtable<String, String> contact_as = new Hashtable<>();

    private Hashtable<String, View> phoneViews = new Hashtable<>();
    private Hashtable<String, View> emailViews = new Hashtable<>();

    public Hashtable<String, List> contacts = new Hashtable<>();
    public Hashtable<String, List> jobs = new Hashtable<>();
    public Hashtable<String, List> addresses = new Hashtable<>();

    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;

    private TableLayout llPhones;
    private TableLayout llEmails;

    private int currentPhone = 1;
    private int currentAddress = 1;
    private int currentJob = 1;
    private AppBarLayout appBarLayout;
    private ContactInfo contactInfo;
    private ImageCache imageCache = MobileApplication.getInstance().getImageCache();
    private List<SpinnerLocaleObject> locales;
    private Spinner country_spinner;
    private final int FILE_SELECT_CODE = 40;
    private final int DIALOG_DATE = 41;
    /**
     * Both stay -1 until globalLayoutListener copies the app bar's measured size. Code that uses
     * them for thumbnail sizes takes Math.max with a dimension resource, so a -1 falls back to
     * that resource value.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    private List<ContactInfo.Detail> phonelist;
    private List<ContactInfo.Detail> emaillist;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private boolean isRegistration = false;
    /**
     * This is the baseline phone that update and onActivityResult compare against to detect an
     * edit. Being static, it is shared by every instance of this activity and keeps its value
     * after the screen is destroyed.
     */
    public static String oldPhone = "";
    private String login;
    private boolean namePoolDown;
    /**
     * This request code routes ProfileAddContactsActivity results in onActivityResult. It is
     * separate from 42041, which the image picker uses.
     */
    private final int ADD_CONTACT_ACTIVITY = 44001;
    private MovieViewer movieViewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_profile_scrolling_activity);

        Intent intent = getIntent();
        // In registration mode the header and name field show the login extra instead of the
        // stored name, and Back and Home save through update instead of simply leaving.
        isRegistration = intent.getBooleanExtra("registration", false);
        intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
        login = intent.getStringExtra("login");


        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        Bitmap fabIcon = imageCache.getSvgBitmap(R.raw.ic_photo, false);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageBitmap(fabIcon);
        fab.setOnClickListener(this);

        ImageView ivDefaultAvattar = (ImageView) findViewById(R.id.ivDefaultAvattar);
        ivDefaultAvattar.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_account_big, false));

        // Sets up the focus listeners that recolour the underline views of the info and web
        // fields.
        initFocus();

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        // This listener runs after the first layout pass, when the app bar has a real size. It
        // then loads the avatar at that size and unregisters itself, so the load happens once.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // With the fab 56 px high, a top of 200 is above 112, so the fab shows; a top of 100 hides
        // it. A top or height of 0 means the fab is not laid out yet, and it is kept visible.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Hide the button once it comes close to the top of the collapsing bar
                if (fab.getTop() == 0 || fab.getHeight() == 0 || fab.getTop() > fab.getHeight() * 2)
                    fab.show();
                else
                    fab.hide();
            }
        });


        ImageCache iconCache = MobileApplication.getInstance().getImageCache();
        ImageView ivLogin = (ImageView) findViewById(R.id.ivLogin);
        ivLogin.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_contacts_black));
        ImageView ivEMail = (ImageView) findViewById(R.id.ivEMail);
        ivEMail.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_mail_black));
        ImageView ivPhone = (ImageView) findViewById(R.id.ivPhone);
        ivPhone.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_phone_black));

        ImageButton ivHome = (ImageButton) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_arrow_back_white));
        ivHome.setOnClickListener(this);

        findViewById(R.id.tvAction).setOnClickListener(this);
        String s = getString(R.string.chat_change_name_yes).toUpperCase();
        ((TextView) findViewById(R.id.tvAction)).setText(s);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.profile_title));


        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Spinner positions match indices in this list one to one. setInfo relies on this to
        // select the stored country, and update relies on it to read the chosen country back.
        locales = ClientUtils.getLocales();
        country_spinner = (Spinner) findViewById(R.id.country_spinner);
        ArrayAdapter<SpinnerLocaleObject> country_adapter = new ArrayAdapter<SpinnerLocaleObject>(this, android.R.layout.simple_spinner_item, locales);
        country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country_spinner.setAdapter(country_adapter);

        // This view shows animated GIF avatars; rlAvatar holds the static image shown in every
        // other case.
        movieViewer = (MovieViewer)findViewById(R.id.ivMovieImageView);

        // Gives the header its first name and state. getAvatar later replaces this field with
        // getUserInfo(true).
        contactInfo = ClientSingleton.getClientConnector().getUserInfo(false);
        MobileApplication.toLog(toString(), "MyProfileActivity onCreate contactInfo=" + contactInfo
                + " userId=" + contactInfo.getUserID() + " isRegistration=" + isRegistration + " login=" + login);
        Log.e(getClass().getSimpleName(), "contactInfo.getProperty(\"file-content-type\")=" + contactInfo.getProperty("file-content-type"));
        // This local is separate from the oldName field that getAvatar sets later.
        String oldName = contactInfo.toString();
        ((TextView) findViewById(R.id.tvContactName)).setText(isRegistration ? login : oldName);
        ((TextView) findViewById(R.id.tvState)).setText(MobileApplication.getResourceStateString(contactInfo.getState()));
        ((EditText) findViewById(R.id.etDisplayname)).setText(isRegistration ? login : oldName);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called at the end of getAvatar's worker thread, so the body is pushed onto the UI thread.
     * Besides filling the form, it stores oldPhone and oldEmail, the baselines that update uses to
     * decide whether a contact screen is needed.
     */
    public void setInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                phonelist = contactInfo.getPhoneDetails();
                // Only the first phone detail is used, because the loop breaks at once. With an
                // empty list the field and oldPhone keep their previous values.
                for (ContactInfo.Detail phoneItem : phonelist) {
                    ((TextView) findViewById(R.id.etPhone)).setText(phoneItem.toString());
                    oldPhone = phoneItem.toString();
                    break;
                }

                emaillist = contactInfo.getEmailDetails();
                for (ContactInfo.Detail emailItem : emaillist) {
                    ((TextView) findViewById(R.id.etEMail)).setText(emailItem.toString());
                    oldEmail = emailItem.toString();
                    // If the stored email has no plevel, or plevel 0, it is re-sent with plevel 1
                    // and nlevel 1. Under addUserContact's mapping those are the public and notify
                    // flags. Any exception on this path, such as a missing detail, is only logged.
                    try {
                        ContactInfo.Detail user_email = contactInfo.getUserDetail("email");
                        Map emailMap = (Map) user_email.getValue();
                        int plevel = 0;
                        if (emailMap.get("plevel") != null)
                            plevel = (Integer) emailMap.get("plevel");
                        if (plevel == 0) {
                            Map map = new HashMap();
                            map.put("email", oldEmail);
                            map.put("plevel", 1);
                            map.put("nlevel", 1);
                            toLog(toString(), "updateUserInfo map=" + map);
                            ClientSingleton.getClientConnector().updateUserContact(map);
                        }
                    } catch (Exception e) {
                        errorToLog(e);
                    }
                    break;
                }

                // An empty stored code falls back to the device locale's country. If no locale
                // matches, index 0 stays selected; for example, a code found at index 5 selects
                // position 5. If there is no country detail at all, the spinner is left unchanged.
                ContactInfo.Detail country_d = contactInfo.getUserDetail("Country".toLowerCase());
                if (country_d != null && country_d.getValue() != null) {
                    String cc = (String) country_d.getValue();
                    if (cc == null || cc.length() == 0)
                        cc = Locale.getDefault().getCountry();
                    int current_country = 0;
                    for (int i = 0; i < locales.size(); i++) {
                        if (locales.get(i).getCountryCode().equals(cc)) {
                            current_country = i;
                            break;
                        }
                    }
                    country_spinner.setEnabled(true);
                    country_spinner.setSelection(current_country);
                }

                ContactInfo.Detail gender_d = contactInfo.getUserDetail("gender");
                if (gender_d != null && gender_d.getValue() != null) {
                    getResources().getStringArray(R.array.gender_array);
                    // The stored gender is a spinner position. update writes
                    // getSelectedItemPosition back, so the value round-trips as the same index.
                    int current_gender = Integer.parseInt(gender_d.getValue().toString());
                    findViewById(R.id.gender_spinner).setEnabled(true);
                    ((Spinner) findViewById(R.id.gender_spinner)).setSelection(current_gender);
                }

                ContactInfo.Detail about_d = contactInfo.getUserDetail("About".toLowerCase());
                if (about_d != null && about_d.getValue() != null)
                    ((EditText) findViewById(R.id.etInfo)).setText(about_d.getValue().toString());

                ContactInfo.Detail userpage_d = contactInfo.getUserDetail("userpage");
                if (userpage_d != null && userpage_d.getValue() != null)
                    ((EditText) findViewById(R.id.etWeb)).setText(userpage_d.getValue().toString());

            }
        });
    }

    /**
     * oldName is set by getAvatar. oldEmail stays "" until setInfo finds an email, so any typed
     * email counts as changed before then.
     */
    private String oldName = null, oldEmail = "";

    @SuppressWarnings("deprecation")
    private void update() throws Exception {

        Map map = new HashMap();
        // An empty name is not sent. A non-empty one is also written into contactInfo, so the
        // later setContactInfo call carries it too.
        if (((EditText) findViewById(R.id.etDisplayname)).getText().toString().length() > 0) {
            map.put("displayname".toLowerCase(), ((EditText) findViewById(R.id.etDisplayname)).getText().toString());
            contactInfo.setName( ((EditText) findViewById(R.id.etDisplayname)).getText().toString());
        }
        try {
            getResources().getStringArray(R.array.gender_array);
            // Gender is always sent as the selected spinner position; an exception here is logged
            // and the rest of the map still goes out.
            map.put("gender", ((Spinner) findViewById(R.id.gender_spinner)).getSelectedItemPosition());
        } catch (Exception e) {
            errorToLog(e);
        }
        // Blank about and web texts are left out of the map, so clearing a field sends nothing for
        // it rather than an empty value.
        String _about = ((EditText) findViewById(R.id.etInfo)).getText().toString().trim();
        if (_about.length() > 0) {
            map.put("About".toLowerCase(), _about);
        }

        String _userpage = ((EditText) findViewById(R.id.etWeb)).getText().toString().trim();
        if (_userpage.length() > 0) {
            map.put("userpage", _userpage);
        }

        // Country is always sent, taken from locales at the spinner's selected index.
        int current_country = country_spinner.getSelectedItemPosition();
        SpinnerLocaleObject slo = locales.get(current_country);
        map.put("Country".toLowerCase(), slo.getCountryCode());
        Log.e(toString(), "data " + map);
        try {
            // A failed profile upload is logged, and the avatar and contact steps still run.
            SendRequest.updateUserInfo(this, map);
        } catch (Exception e) {
            errorToLog(e);
        }

        toLog(TAG, "currentFileName=" + currentFileName);
        // currentFileName is set only by setUserIcon after the user picks an image. While it is
        // null the stored avatar is left alone.
        if (currentFileName != null) {
            try {
                toLog(TAG, "currentFile contactInfo.getImageFile()=" + contactInfo.hasAvatar());
                // The old local avatar file is deleted before setAvatar stores the new one for the
                // same contact.
                File oldFile = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                if (oldFile != null) {
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }
                File currentFile = new File(currentFileName);
                toLog(TAG, "currentFile file=" + currentFile + " file.exists()=" + currentFile.exists());
                if (currentFile != null && currentFile.exists()) {
                    // The content type is stored on contactInfo so that getAvatar can later see
                    // whether the avatar ends in gif and show it animated.
                    contactInfo.setProperty("file-content-type", ClientUtils.getFileType(currentFile.getPath()));
                    toLog(TAG, "currentFile contactInfo.setProperty(\"file-content-type\")=" + contactInfo.getProperty("file-content-type"));
                    ClientSingleton.getClientConnector().setAvatar(contactInfo, currentFile);
                    SendRequest.setContactInfo(this, contactInfo, true);
                    // The client's context is cast to MainActivity so that screen reloads its own
                    // avatar. A failed cast lands in the catch below with the other avatar errors.
                    MainActivity main = (MainActivity)(ClientSingleton.getClassSingleton().getContext());
                    main.getAvatar();
                }
            } catch (Exception e) {
                errorToLog(e);
            }
        }
        // Email is checked before phone. If the email changed, only the email screen opens here,
        // and the phone is checked again in onActivityResult once the email result comes back.
        String email = ((EditText) findViewById(R.id.etEMail)).getText().toString().trim();
        Log.e(toString(), "oldEmail=" + oldEmail + " email=" + email);
        boolean needReturn = true, isEmailAdded = false;
        if (!oldEmail.equals(email)) {
            Intent i = new Intent(this, ProfileAddContactsActivity.class);
            i.putExtra("number", email);
            startActivityForResult(i, ADD_CONTACT_ACTIVITY);
            isEmailAdded = true;
            needReturn = false;
        } else {
            String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString().trim();
            if (!oldPhone.equals(phone)) {
                Intent i = new Intent(this, ProfileAddContactsActivity.class);
                i.putExtra("phone", true);
                i.putExtra("number", phone);
                startActivityForResult(i, ADD_CONTACT_ACTIVITY);
                needReturn = false;
            } else
                needReturn = true;
        }

        // finish is posted through mHandler, which belongs to the main thread, so it runs there 50
        // ms later even though update runs on a worker thread.
        if (needReturn && !isEmailAdded) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 50);
        }
    }

    /**
     * Builds the add-contact request. For example, number "123", code "9", isMobile true, isPublic
     * true and isNoty false give {code=9, mobile=123, plevel=1, nlevel=0}. A null code is left
     * out.
     */
    private void addUserContact(String number, String code, boolean isMobile, boolean isPublic, boolean isNoty) {
        Map map = new HashMap();
        if (code != null)
            map.put("code", code);
        map.put(isMobile ? "mobile" : "email", number);
        map.put("plevel", isPublic ? 1 : 0);
        map.put("nlevel", isNoty ? 1 : 0);
        Log.e(toString(), "addUserContact map=" + map);
        SendRequest.addUserContact(this, map);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Image picker result. When several images come back as ClipData, each one starts its
            // own setUserIcon thread, and whichever thread sets currentFileName last decides the
            // file update uploads.
            case 42041: {
                if (resultCode == Activity.RESULT_OK) {
                    // ClipData is read only above API 15. Below that only the single data URI is
                    // used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        if (data.getClipData() != null) {
                            ClipData mClipData = data.getClipData();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                final ClipData.Item item = mClipData.getItemAt(i);
                                Uri uri = item.getUri();
                                setUserIcon(uri);
                            }
                        } else if (data.getData() != null)
                            setUserIcon(data.getData());
                    } else if (data.getData() != null)
                        setUserIcon(data.getData());
                }
            }
            break;
            // Result of the email or phone confirmation screen that update or this method started.
            case ADD_CONTACT_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    final String email = data.getStringExtra("email");
                    String phone = data.getStringExtra("number");
                    boolean isPublic = data.getBooleanExtra("public", true);
                    boolean isNotification = data.getBooleanExtra("notify", false);
                    String code = data.getStringExtra("code");
                    // A phone result needs both a number and a code. If the result is OK but has
                    // neither that pair nor an email, nothing is sent and the screen stays open.
                    if (phone != null && code != null && phone.length() != 0 && code.length() != 0) {
                        // With an empty oldPhone there is nothing to remove, and the new number is
                        // only added. A failed removal is printed and the add still goes ahead.
                        if (oldPhone.length() > 0)
                            try {
                                Map mapmobile = new HashMap();
                                mapmobile.put("mobile", oldPhone);
                                ClientSingleton.getClientConnector().removeUserContact(mapmobile);
                                Log.e(toString(), "removeUserContact map=" + mapmobile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        addUserContact(phone, code, true, isPublic, isNotification);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 50);

                    } else if (email != null && email.length() != 0) {
                        // Email path: the previous email is removed if one was recorded. Then the
                        // phone is checked, because update opens only the email screen when both
                        // contacts changed.
                        if (oldEmail.length() > 0)
                            try {
                                Map map = new HashMap();
                                map.put("email", oldEmail);
                                ClientSingleton.getClientConnector().removeUserContact(map);
                                Log.e(toString(), "removeUserContact map=" + map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        String newPhone = ((EditText) findViewById(R.id.etPhone)).getText().toString().trim();
                        // Re-opens the confirmation screen for the phone with the same request
                        // code, so this method runs a second time and takes the phone branch
                        // above.
                        if (!oldPhone.equals(newPhone)) {
                            Intent i = new Intent(this, ProfileAddContactsActivity.class);
                            i.putExtra("phone", true);
                            i.putExtra("number", newPhone);
                            startActivityForResult(i, ADD_CONTACT_ACTIVITY);
                        } else
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            }, 50);
                    }
                } else
                    mHandler.post(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // During registration Back saves instead of leaving. The screen then closes through update
        // or through the contact confirmation flow.
        if (isRegistration) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                showImageFileChooser();
                break;
            case R.id.tvAction:
                // update runs on its own thread and closes the screen through mHandler or through
                // the contact screens it starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case R.id.ivHome:
                // During registration Home does what Back does: the data is saved, and update()
                // closes the screen itself when no contact screen is left to confirm.
                if (isRegistration) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else
                    finish();
                break;
        }
    }

    /**
     * An instance field, so it already holds its value when onStart and the other methods log with
     * it.
     */
    private final String TAG = "MyProfileActivity";

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Clears the application's reference to this screen as the current child activity.
        MobileApplication.setChildActivity(null);
        // Closes the movie viewer only if a GIF avatar was showing.
        if(movieViewer.getVisibility()==View.VISIBLE)
            movieViewer.close();
    }


    /**
     * Asks for images with multiple selection allowed; results arrive in onActivityResult under
     * request code 42041. If no app can handle the pick, the exception is logged and nothing
     * happens.
     */
    private void showImageFileChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType("image/*");

            // Allow the user to pick more than one file.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 42041);
        } catch (ActivityNotFoundException e) {
            errorToLog(e);
        }
    }

    /**
     * Created during construction on the main thread. Every view update posted from worker threads
     * goes through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Written by setUserIcon on a worker thread and read by update; null means no new avatar was
     * chosen.
     */
    private String currentFileName = null;

    /**
     * Resolves the picked URI to a local path in this order: FileUtils.getPath, the raw URI string
     * as a path, the content resolver's _data column for content URIs or the URI path for file
     * URIs, and then FileUtils.getPath again. It then builds a thumbnail and shows it as a GIF or
     * a still image.
     */
    private void setUserIcon(final Uri uri) {


        new Thread(new Runnable() {
            @Override
            public void run() {
                toLog(TAG, "\nAuthority: " + uri.getAuthority() + ", Fragment: "
                        + uri.getFragment() + ", Port: " + uri.getPort() + ", Query: " + uri.getQuery() + ", Scheme: "
                        + uri.getScheme() + ", Host: " + uri.getHost() + ", Segments: "
                        + uri.getPathSegments().toString());
                Log.e(toString(), "setUserIcon uri=" + uri.getPath() + "\nfile=" + new File(uri.toString()));
                // Reset first, so a pick that cannot be resolved does not leave an earlier pick
                // for update to upload.
                currentFileName = null;
                String path = FileUtils.getPath(MyProfileActivity.this, uri);
                File file = null;
                if (path != null)
                    file = new File(path);
                // If the resolved path is missing or does not exist, the URI's string form is
                // tried directly as a file path.
                if (file == null || (file != null && !file.exists()))
                    file = new File(uri.toString());
                Log.e(toString(), "setUserIcon file.exists()=" + file.exists());
                if (file != null && file.exists()) {
                    currentFileName = file.getAbsolutePath();
                    Log.e(toString(), "setUserIcon currentFileName 0=" + currentFileName);
                }
                if (currentFileName == null) {
                    // Only the first row's _data column is read; the cursor is closed as soon as
                    // it has been read.
                    if ("content".equalsIgnoreCase(uri.getScheme())) {
                        String[] projection = {"_data"};
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri, projection, null, null, null);
                            Log.e(toString(), "setUserIcon CURSOR 1=" + cursor);
                            if (cursor != null) {
                                int column_index = cursor.getColumnIndexOrThrow("_data");
                                if (cursor.moveToFirst()) {
                                    currentFileName = cursor.getString(column_index);
                                }
                                Log.e(toString(), "setUserIcon currentFileName 2=" + currentFileName);
                                cursor.close();
                                cursor = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(toString(), "setUserIcon currentFileName 1=" + currentFileName);
                    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        currentFileName = uri.getPath();
                    }
                }
                Log.e(toString(), "setUserIcon currentFileName 2=" + currentFileName);
                if (currentFileName == null) {
                    currentFileName = FileUtils.getPath(MyProfileActivity.this, uri);
                }
                toLog(TAG, "setUserIcon currentFileName 3=" + currentFileName);
                // With no path from any step, the pick is dropped silently and the current avatar
                // stays on screen.
                if (currentFileName == null)
                    return;

                // The thumbnail is at least as large as the app bar. For example, with a 300 px
                // menu width and a 1080 px app bar, the width is 1080; before layout appWidth is
                // -1, so 300 is used.
                int menuWidth = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_width);
                int app_height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avattar_height);
                app_height = Math.max(app_height, appHeight);
                int app_width = Math.max(menuWidth, appWidth);
                final Bitmap filteredBitmap = ScalingUtilities.extractThumbnail(currentFileName, app_width, app_height);
                toLog(TAG, "setUserIcon bitmap=" + filteredBitmap);
                if (filteredBitmap == null)
                    return;

                // A GIF is recognised by the file type reported for the path ending in gif.
                boolean isGif = false;
                if (file != null) {
                    isGif = ClientUtils.getFileType(file.getAbsolutePath()).endsWith("gif");
                } else {
                    file = new File(currentFileName);
                    isGif = ClientUtils.getFileType(file.getAbsolutePath()).endsWith("gif");
                }
                Log.e(toString(), "setUserIcon isGif=" + isGif);
                final boolean _isGif = isGif;
                final Bitmap finalBitmap = filteredBitmap;
                final File currentFile = file;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // setBackground is used above API 15 and the older setBackgroundDrawable
                        // otherwise; either way the title background is cleared so the picture
                        // shows through.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            findViewById(R.id.llTitles).setBackground(null);
                        else
                            findViewById(R.id.llTitles).setBackgroundDrawable(null);

                        ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                        // A GIF swaps the static avatar for the movie viewer. close(true) stops
                        // any previous movie, and the still thumbnail is shown first.
                        if (_isGif && currentFile != null) {
                            if(findViewById(R.id.ivMovieImageView).getVisibility()==View.GONE)
                                findViewById(R.id.ivMovieImageView).setVisibility(View.VISIBLE);
                            if(findViewById(R.id.rlAvatar).getVisibility()==View.VISIBLE)
                                findViewById(R.id.rlAvatar).setVisibility(View.GONE);
                            movieViewer.close(true);
                            movieViewer.setImageBitmap(finalBitmap);

                            // The animation data is attached 400 ms after the still frame has been
                            // shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    movieViewer.setMovieFileData(new MovieFileData(null, currentFile));
                                }
                            }, 400);
                        } else {
                            // A non-GIF image reverses the visibility, hiding the movie viewer and
                            // showing rlAvatar with the thumbnail.
                            if(findViewById(R.id.ivMovieImageView).getVisibility()==View.VISIBLE)
                                findViewById(R.id.ivMovieImageView).setVisibility(View.GONE);
                            if(findViewById(R.id.rlAvatar).getVisibility()==View.GONE)
                                findViewById(R.id.rlAvatar).setVisibility(View.VISIBLE);
                            ((ImageView) findViewById(R.id.ivAvatar)).setImageBitmap(finalBitmap);
                        }
                    }
                });
            }
        }).start();


    }


    @SuppressLint("NewApi")
    private void getAvatar() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // This reload replaces the contactInfo from onCreate. The name shown is the login
                // during registration and the stored name otherwise.
                contactInfo = ClientSingleton.getClientConnector().getUserInfo(true);
                oldName = isRegistration ? login : contactInfo.toString();
                // The avatar is treated as a GIF when the file-content-type property, which update
                // sets, ends in gif.
                final boolean isGif = contactInfo.getProperty("file-content-type") != null
                        && ((String) contactInfo.getProperty("file-content-type")).endsWith("gif");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.tvContactName)).setText(oldName);
                        ((TextView) findViewById(R.id.tvState)).setText(MobileApplication.getResourceStateString(contactInfo.getState()));
                        ((EditText) findViewById(R.id.etDisplayname)).setText(oldName);
                        // Hides the progress overlay once the name and state are filled in.
                        findViewById(R.id.pbcontainer).setVisibility(View.GONE);
                    }
                });
                Bitmap ava = null;
                Bitmap defAva = null;
                // A stored avatar is loaded scaled to the app bar size; errors are logged and
                // leave ava null. Without an avatar, a 150-size default icon is made instead.
                if (contactInfo.hasAvatar()) {
                    try {
                        File avattar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                        ava = MobileApplication.getInstance().getImageCache().getProfileAvatar(avattar, appWidth, appHeight);
                        toLog(TAG, "ava=" + ava);
                    } catch (Exception e) {
                        errorToLog(e);
                    }
                } else {
                    try {
                        defAva = MobileApplication.getInstance().getImageCache().svgBitmapSmallLogo(R.raw.ic_account_big_white, 150);
                    } catch (Exception e) {
                        errorToLog(e);
                    }
                }

                // The movie viewer is used only when the avatar is a GIF and actually loaded; a
                // failed load falls through to the static branch below.
                if (isGif && ava != null) {
                    final Bitmap _ava = ava;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(findViewById(R.id.ivMovieImageView).getVisibility()==View.GONE)
                                findViewById(R.id.ivMovieImageView).setVisibility(View.VISIBLE);
                            if(findViewById(R.id.rlAvatar).getVisibility()==View.VISIBLE)
                                findViewById(R.id.rlAvatar).setVisibility(View.GONE);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                findViewById(R.id.llTitles).setBackground(null);
                            else
                                findViewById(R.id.llTitles).setBackgroundDrawable(null);
                            movieViewer.setImageBitmap(_ava);
                            movieViewer.setMovieFileData(new MovieFileData(null, contactInfo.hasAvatar()));
                        }
                    });
                } else {
                    final Bitmap _ava = ava;
                    final Bitmap _defAva = defAva;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toLog(TAG, "ava_=" + _ava);
                            if(findViewById(R.id.ivMovieImageView).getVisibility()==View.VISIBLE)
                                findViewById(R.id.ivMovieImageView).setVisibility(View.GONE);
                            if(findViewById(R.id.rlAvatar).getVisibility()==View.GONE)
                                findViewById(R.id.rlAvatar).setVisibility(View.VISIBLE);
                        // When ava is null, the default icon is shown instead. defAva is also null
                        // when the user has an avatar that failed to load, which leaves the
                        // default image view empty.
                        if (_ava != null) {
                                ((ImageView) findViewById(R.id.ivAvatar)).setImageBitmap(_ava);
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                    findViewById(R.id.llTitles).setBackground(null);
                                else
                                    findViewById(R.id.llTitles).setBackgroundDrawable(null);
                                ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            } else
                                ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(_defAva);
                        }
                    });
                }

                // setInfo queues its own UI work. Because everything is posted to the main
                // thread's queue, it runs after the name and avatar updates posted above.
                setInfo();
            }
        };
        new Thread(r).start();
    }

    /**
     * Runs on the first layout pass, records the app bar size and starts getAvatar. It then
     * removes itself, using the API 16+ method or the older one, so later layouts do not reload
     * the avatar.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            getAvatar();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * A name must be 5 to 22 characters long. One that parses as a long, such as "12345", gets
     * warning 8; one like "alice1" is checked with findLogin on a worker thread, and any other
     * length gets warning 1.
     */
    private void checkLogin() {
        String log = ((EditText) findViewById(R.id.etDisplayname)).getText().toString();
        if (log.length() >= 5 && log.length() <= 22) {
            try {
                Long.parseLong(log);
                MobileApplication.showAlert(this,getString(R.string.reg5_warning8), getString(R.string.alert_dialog_title2));
            }catch(Exception e1){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHandler.post(new Runnable(){ public void run() { findViewById(R.id.pbcontainer).setVisibility(View.VISIBLE);} });
                            toLog(toString(), "Search finded log=" + log);

                            // A reply code of "0" lets update run. Any other code shows warning 9
                            // and hides the progress overlay.
                            Map find_res = ClientSingleton.getClientConnector().findLogin(log);
                            toLog(toString(), "Search finded=" + find_res);
                            if ("0".equals(find_res.get("code").toString())) {
                                update();

                            } else{
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MobileApplication.showAlert(MyProfileActivity.this, getString(R.string.reg5_warning9), getString(R.string.alert_dialog_title2));
                                        ((View) findViewById(R.id.pbcontainer)).setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // For the "NotConnected" and "socket closed" messages, the client
                            // listener's state is set to 0 if it is not already 0, and a snackbar
                            // is shown. Every exception is logged either way.
                            if ("NotConnected".equals(e.getMessage()) || "socket closed".equals(e.getMessage())) {
                                try {
                                    if (ClientListener.currentState != 0)
                                        MobileApplication.getInstance().getClientListener().stateChanged(0);
                                    Snackbar.make(findViewById(R.id.content_body), "Not Connected", Snackbar.LENGTH_LONG).setAction("Error", null).show();
                                } catch (Exception e1) {
                                }
                            }
                            errorToLog(e);
                        }
                    }
                }).start();

            }

        }else MobileApplication.showAlert(this,getString(R.string.reg5_warning1), getString(R.string.alert_dialog_title2));
    }

    /**
     * Colours each field's underline view with start_te while the field has focus and with
     * start_underline otherwise, for the info and web fields.
     */
    private void initFocus() {

        findViewById(R.id.etInfo).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    findViewById(R.id.vInfoLine).setBackgroundColor(getResources().getColor(R.color.start_te));
                else
                    findViewById(R.id.vInfoLine).setBackgroundColor(getResources().getColor(R.color.start_underline));
            }
        });

        findViewById(R.id.etWeb).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    findViewById(R.id.vWebLine).setBackgroundColor(getResources().getColor(R.color.start_te));
                else
                    findViewById(R.id.vWebLine).setBackgroundColor(getResources().getColor(R.color.start_underline));
            }
        });

    }
}
