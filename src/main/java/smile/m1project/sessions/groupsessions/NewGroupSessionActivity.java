/*
 * Screen for creating a new group chat: the user picks participants, optionally an image, enters a
 * name and sets two switches. The floating button launches AddContactToSession, and
 * onActivityResult turns the returned ids into parties. The photo button opens an image chooser,
 * and setUserIcon decodes the pick on a worker thread, sets currenticon and previews it. The check
 * action runs createGroup, which validates the input, schedules finish and creates the session on
 * a background thread. That thread reads parties, currenticon and the switches, so all of them
 * must be set before the check is tapped.
 */
package smile.m1project.sessions.groupsessions;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.util.MyParsel;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.AddContactToSession;

public class NewGroupSessionActivity extends PermissionRequestActivity implements View.OnClickListener {

    private SwitchCompat swNoDisturb;
    private SwitchCompat swAutoanswer;

    /**
     * Request code for the participant picker launched from the floating button.
     */
    final public static int CHAT_EDIT_PARTIES = 45003;

    private final int ADD_CONTACT_ACTIVITY = 45001;

    /**
     * Request code for the image chooser.
     */
    private final int FILE_SELECT_CODE = 45002;

    private AppBarLayout appBarLayout;

    /**
     * Both stay -1 until the app bar's first layout. Before then, Math.max in setUserIcon falls
     * back to the dimension resources.
     */
    private int appWidth = -1;
    private int appHeight = -1;

    /**
     * Replaced as a whole each time the picker returns a non-empty list; read by createGroup's
     * thread.
     */
    private List<ContactInfo> parties = new ArrayList<>();

    /**
     * Built when the activity is constructed on the main thread, so posts to it run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    private boolean dismissPause = false;

    /**
     * Set only after a thumbnail decodes successfully. When non-null, createGroup uploads it and
     * passes true to updateSession.
     */
    private File currenticon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_scrolling_activity);
        getIntent();

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        Bitmap bitmap =  imageCache.getSvgBitmap(R.raw.ic_photo_black, false);
        ImageButton ibtn = (ImageButton)findViewById(R.id.ibPhotoAttachment);
        ibtn.setImageBitmap(bitmap);
        ibtn.setOnClickListener(this);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        bitmap =  imageCache.getSvgBitmap(R.raw.ic_add_contacts_white, false);
        fab.setImageBitmap(bitmap);
        fab.setOnClickListener(this);
        fab.show();

        ImageCache iconCache = MobileApplication.getInstance().getImageCache();

        ImageButton ivAction = findViewById(R.id.ivAction);

        ivAction.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_check_white));
        ivAction.setOnClickListener(this);

        ImageButton ivHome = findViewById(R.id.ivHome);
        ivHome.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_arrow_back_white));
        ivHome.setOnClickListener(this);

        ImageView ivDefaultAvattar = findViewById(R.id.ivDefaultAvattar);
        ivDefaultAvattar.setImageBitmap(iconCache.getSvgBitmap(R.raw.ic_group_big));

        // Keeps the soft keyboard hidden when the screen opens, even though a name field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Records the app bar size once it is laid out; see ogl.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.ogl);

        // Hide the FAB when the collapsing app bar gets too close to it
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // A zero top or height means the button is not laid out yet, so it stays shown.
                // Otherwise it hides once its top is within two of its heights of the parent's
                // top; for example, height 56 and top 100 hides it because 100 ≤ 112.
                if(fab.getTop() != 0 && fab.getHeight() != 0 && fab.getTop() <= fab.getHeight()*2){
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

        swNoDisturb = (SwitchCompat)findViewById(R.id.swLabel2);

        swAutoanswer = (SwitchCompat)findViewById(R.id.swLabel4);
        // Auto-answer starts switched on; no-disturb starts at its layout default.
        swAutoanswer.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ivHome:
                // Back returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ivAction:
                createGroup();
                break;
            case R.id.ibPhotoAttachment:
                showFileChooser(v);
                break;
            case R.id.fab:
                try{
                    Intent intent = new Intent(this, AddContactToSession.class);
                    // If the picker cannot be started, the exception is logged and nothing else
                    // happens.
                    startActivityForResult(intent, CHAT_EDIT_PARTIES);
                }
                catch (Exception e){
                    MobileApplication.errorToLog(e);
                }
                break;
        }
    }

    private void createGroup(){

        // The checks run in order: no participants shows the dialog, an empty name shows an alert,
        // and fewer than two participants shows another alert. A single participant therefore
        // passes the first check but stops at the third.
        if(parties.isEmpty()) {
            showAlert();
            return;
        }

        String name = ((EditText)findViewById(R.id.etGroupName)).getText().toString();

        if(name.length() == 0) {
            MobileApplication.showAlert(this, getString(R.string.group_warning1), "Error");
            return;
        }


        if(parties.size() < 2) {
            MobileApplication.showAlert(this, getString(R.string.group_warning2), "Error");
            return;
        }


        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity finishes 200 ms after the tap whether or not creation succeeds. A
                // failure is reported only by the toast posted through mHandler.
                finish();
            }
        }, 200);


        new Thread(new Runnable() {
            public void run() {
                try {
                    // Creates the session on the server with the chosen parties and name. The
                    // returned object then gets the current user as its only admin and the name
                    // set locally.
                    SessionInfo sessionInfo = ClientSingleton.getClientConnector().createSession(parties, name);

                    List<String> admins = new ArrayList<>();
                    admins.add(ClientSingleton.getClientConnector().getUserId());

                    sessionInfo.setAdmins(admins);
                    sessionInfo.setName(name);

                    try {
                         // A failure to switch auto-answer is ignored without logging.
                         MobileApplication.getInstance().switchAutoanswer(swAutoanswer.isChecked());
                    }
                    catch (Exception e){}

                    MobileApplication.getInstance().noDisturb(sessionInfo, swNoDisturb.isChecked());

                    if(currenticon != null) {

                        MobileApplication.toLog(toString(), "file=" + String.valueOf(currenticon));

                        // The avatar is uploaded only when an image was picked.
                        ClientSingleton.getClientConnector().setAvatar(sessionInfo, currenticon);
                    }

                    // Broadcasts OPEN_SESSION, putting the session id under both "id" and
                    // "sessionId".
                    Intent intent = new Intent(Constants.OPEN_SESSION);
                    intent.putExtra("id", sessionInfo.getSessionId());
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    ClientSingleton.getApplicationContext().sendBroadcast(intent);

                    // The last argument is true only when an icon was uploaded; -1 and the empty
                    // contact set are passed as they stand.
                    SendRequest.updateSession(NewGroupSessionActivity.this, sessionInfo, -1, new HashSet<ContactInfo>(), currenticon != null);
                } catch (Exception e) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(ClientSingleton.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    MobileApplication.errorToLog(e);
                }
            }
        }).start();

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case CHAT_EDIT_PARTIES:

                // Picker results other than RESULT_OK, or without data, leave parties unchanged.
                if (resultCode != RESULT_OK) return;
                if (data == null) return;
                if (resultCode == RESULT_OK) {
                    // The "parties" extra is a MyParsel whose list holds user id strings. Each id
                    // is resolved through getContact, and ids whose lookup throws are logged and
                    // skipped, so parties can end up shorter than the selection.
                    MyParsel mp = (MyParsel) data.getSerializableExtra("parties");

                    List<Object> li = mp.getList();
                    if (li.size() > 0) {
                        parties.clear();
                        for (int i = 0; i < li.size(); ++i) {
                            String id = (String) li.get(i);

                            try {
                                ContactInfo contactInfo = ClientSingleton.getClientConnector().getContact(id);
                                parties.add(contactInfo);
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        }
                    }
                    else {
                        // An empty selection keeps the previous parties and shows the warning
                        // dialog.
                        showAlert();
                    }
                }

                break;
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The chosen image URI is decoded off the main thread by setUserIcon.
                    setUserIcon(uri);
                }
                break;
        }
    }

    private void showFileChooser(View view) {
        // Asks any app that handles GET_CONTENT for an openable image, shown through a titled
        // chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.chat_image_title)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // Shown when no app can handle the request.
            Snackbar.make(view, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction("Error", null).show();
        }
    }

    /**
     * Warning dialog with a single button that only dismisses it.
     */
    private void showAlert(){
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        // The button's margins are set in onShow because the dialog's buttons are available only
        // once it is shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int alertdialogmargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(alertdialogmargin, 0, alertdialogmargin, 0);
                btn.setLayoutParams(layoutParams);
            }
        });
        dialog.show();
    }

    // Remembers the app bar size once laid out, used to scale the chosen group image
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Runs only once: it stores the app bar size from the first layout pass and then
        // unregisters itself.
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();

            // removeOnGlobalLayoutListener exists from API 16, so earlier versions use the older
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT > 15) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    private void setUserIcon(Uri uri){

        // All of the decoding runs on a new worker thread; only the view updates are posted back
        // to the main thread.
        final Runnable iconLoader = new Runnable() {
            public void run() {
                String path = null;
                // For content URIs the file path is read from the "_data" column of the first row.
                // A query failure is logged and leaves path null.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    try {
                        String[] projection = {"_data"};
                        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow("_data");
                                if (cursor.moveToFirst()) {
                                    path = cursor.getString(column_index);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    path = uri.getPath();
                }

                // Used for other schemes, or when the content query gives no path.
                if (path == null) {
                    path = FileUtils.getPath(NewGroupSessionActivity.this, uri);
                }

                int menu_width = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_width);
                int menu_height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avattar_height);
                // Each bound is the larger of the dimension resource and the app bar size. For
                // example, menu_width 300 px and appWidth 1080 gives 1080; before layout, appWidth
                // -1 gives 300.
                final Bitmap bitmap = ScalingUtilities.extractThumbnail(path, Math.max(menu_width, appWidth), Math.max(menu_height, appHeight));

                // If decoding fails, the preview and currenticon keep their previous values.
                if(bitmap == null) return;

                // Written on this worker thread and later read by createGroup's thread.
                currenticon = new File(path);

                // Shows the chosen image, clears the default group icon and removes the shadow
                // background.
                mHandler.post(new Runnable() {
                    public void run() {
                        ImageView view = (ImageView) findViewById(R.id.ivAvatar);
                        view.setImageBitmap(bitmap);
                        view = (ImageView) findViewById(R.id.ivDefaultAvattar);
                        view.setImageBitmap(null);
                        findViewById(R.id.llShadow).setBackground(null);

                    }
                });
            }
        };
        Thread iconThread = new Thread(iconLoader);
        iconThread.start();
    }

}
