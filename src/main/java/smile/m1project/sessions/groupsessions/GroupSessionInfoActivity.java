/*
 * Shows and edits one group chat session, found from the "sessionId" extra: its name, avatar,
 * no-disturb and autoanswer switches, and its member and admin lists in a RecyclerView. Member and
 * admin picks come back from AddContactToSession through onActivityResult and are written straight
 * into the shared SessionInfo. The original lists are kept so the back path can restore them and
 * the save path can compare against them. The check button runs updateSession on a worker thread,
 * which sends join, cancel, avatar and rename requests and then finishes. A SESSIONS_EVENT
 * receiver reloads the adapter, and a one-shot layout listener records the app bar size before
 * loading the avatar off the main thread.
 */
package smile.m1project.sessions.groupsessions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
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

/**
 * An activity showing group session info.
 */

public class GroupSessionInfoActivity extends AppCompatActivity implements View.OnClickListener, AddMembers{
    /**
     * Stays -1 until the global layout listener measures the app bar. Thumbnail sizing takes
     * Math.max with the avatar dimens, so before layout the dimens win.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private SessionInfo sessionInfo;
    private EventBroadcastReceiver eventBroadcastReceiver;
    /**
     * Captured in onCreate so updateSession can tell whether the name was edited.
     */
    private String oldName;
    private AppBarLayout appBarLayout;
    private SwitchCompat swNoDisturb, swAutoanswer;
    /**
     * A non-empty newMembers or newAdmins means onActivityResult has already changed sessionInfo.
     * The back button uses this to decide whether to restore the old lists.
     */
    private List<String> newMembers = new ArrayList<>();
    private List<String> newAdmins = new ArrayList<>();
    /**
     * Filled with addAll in onCreate. It is the baseline for the join and cancel diff and for the
     * back-button restore.
     */
    private List<ContactInfo> oldMembers = new ArrayList<>();
    private List<String> oldAdmins = new ArrayList<>();
    /**
     * Request codes that select the branch taken in onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int FILE_SELECT_CODE = 46002;
    /**
     * Assigned only after a thumbnail decodes successfully. updateSession uploads it as the avatar
     * when the file exists.
     */
    private File currenticon;
    /**
     * Created during construction on the main thread, so posted runnables touch views on the UI
     * thread.
     */
    private Handler mHandler = new  Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_scrolling_activity);

        String sessionId = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);

        ImageButton ib  = (ImageButton)findViewById(R.id.ibPhotoAttachment);
        ib.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_photo_black, false));
        ib.setOnClickListener(this);

        MobileApplication.toLog(toString(), "status=" + sessionInfo.getStatus());
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        ImageButton imageButton = (ImageButton) findViewById(R.id.ivAction);
        imageButton.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_check_white));
        imageButton.setOnClickListener(this);
        imageButton.setVisibility(View.VISIBLE);

        imageButton = (ImageButton) findViewById(R.id.ivHome);
        imageButton.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_arrow_back_white));
        imageButton.setOnClickListener(this);

        ((ImageView)findViewById(R.id.ivDefaultAvattar)).setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_group_big));

        // Keeps the keyboard hidden on entry even though the group name EditText is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // The app bar has no size yet in onCreate, so its dimensions and the avatar load wait for
        // the first layout pass.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener (ogl);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
        // Set the adapter
        recyclerView = ((RecyclerView) findViewById(R.id.group_member_info));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is handed this activity, which exposes getItems, getAdmins and
        // getSessionStatus.
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        findViewById(R.id.tvState).setVisibility(View.VISIBLE);

        oldName = sessionInfo.getName();
        ((EditText)findViewById(R.id.etGroupName)).setText(sessionInfo.getName());

        try {
            // For status 3 an extra label is inserted; otherwise the middle part is empty and two
            // spaces remain. Any failure, including in date formatting, is only logged and leaves
            // tvState unset.
            String dateState = getString(R.string.group_label8) + " "  + (sessionInfo.getStatus()==3?getString(R.string.group_label9):"") + " " + getDateWMonthString(sessionInfo.getCreated());
            ((TextView) findViewById(R.id.tvState)).setText(dateState);}
        catch (Exception e)
        {MobileApplication.errorToLog(e);}

        swNoDisturb = (SwitchCompat)findViewById(R.id.swLabel2);
        swAutoanswer = (SwitchCompat)findViewById(R.id.swLabel4);

        // A missing "nodisturb" property reads as false; a present value is cast to boolean.
        boolean nodisturb = sessionInfo.getProperty("nodisturb")!=null?(boolean)sessionInfo.getProperty("nodisturb"):false;
        swNoDisturb.setChecked(nodisturb);
        swNoDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The no-disturb change is applied at once. updateSession applies the switch state
                // again, but only when members were changed.
                MobileApplication.getInstance().noDisturb(sessionInfo, isChecked);
            }
        });

        // A null stored preference is treated as false.
        boolean autoanswer = ClientSingleton.getBooleanProperty("Autoanswer")!=null? ClientSingleton.getBooleanProperty("Autoanswer"):false;
        swAutoanswer.setChecked(autoanswer);
        swAutoanswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved immediately and errors are ignored. updateSession
                // separately calls switchAutoanswer with the switch state.
                try
                { ClientSingleton.setProperty("Autoanswer", isChecked);}
                catch (Exception e)
                {  }
            }
        });

        // Snapshot of the admins and parties as they were on entry, before any picker result
        // replaces them in sessionInfo.
        oldAdmins = sessionInfo.getAdmins();
        oldMembers.addAll(sessionInfo.getParties());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps repeated onResume calls from registering a second receiver for this
        // instance.
        if (eventBroadcastReceiver == null) {
            eventBroadcastReceiver = new EventBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
            registerReceiver(eventBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the home arrow: cancel, restore the lists, finish.
        onClick(findViewById(R.id.ivHome));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(eventBroadcastReceiver);
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ivAction:
                try
                {

                    // Exceptions from starting the save thread are only printed; the screen stays
                    // open.
                    updateSession();}
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;

            case R.id.ivHome:

                // The picker results were written into the shared sessionInfo, so leaving without
                // saving puts the original admins and parties back.
                setResult(RESULT_CANCELED);
                if (!newAdmins.isEmpty() || !newMembers.isEmpty()) {
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                finish();

                break;

            case R.id.ibPhotoAttachment:
                showFileChooser(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(this.toString(), "AddContact requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);

        switch (requestCode) {

            case ADD_CONTACT_ACTIVITY:
                // A null intent or an empty "parties" list leaves the session untouched. The
                // "admins" extra chooses between the member branch and the admin branch.
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) return;


                    boolean mode = data.getBooleanExtra("admins", false);
                    List<String> list = ((MyParsel) data.getSerializableExtra("parties")).getList();
                    if (list.isEmpty()) return;
                    MobileApplication.toLog(this.toString(), "GROUP admins=" + mode + " list.size()=" + list.size());
                    if (!mode) {
                        if (list.size() > 0) {

                            // Each picked id is resolved to a ContactInfo; ids that fail are
                            // logged and skipped, so members can be shorter than newMembers.
                            newMembers = list;
                            List<ContactInfo> members = new ArrayList<>();
                            for (int i = 0; i < newMembers.size(); i++) {
                                String partyUri = newMembers.get(i);
                                try {
                                    ContactInfo contact = ClientSingleton.getClientConnector().getContact(partyUri);
                                    members.add(contact);
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }
                            sessionInfo.setParties(members);
                        } else
                            showAlert();
                    } else {
                        // The current user's id is appended, so the new admin list always keeps
                        // the user as admin. It then replaces the admins wholesale.
                        list.add(ClientSingleton.getClientConnector().getUserId());
                        newAdmins = list;
                        sessionInfo.setAdmins(list);
                    }
                    // Redraws the list from the updated sessionInfo.
                    sessionsRecyclerViewAdapter.loadItems();
                }
                break;

            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {

                    // Get the URI of the selected file
                    final Uri uri = data.getData();
                    try{
                        setUserIcon(uri);
                    }catch (Exception e){ MobileApplication.errorToLog(e);}
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFileChooser(View v) {
        // Asks any app that can supply an openable image, through a chooser titled with
        // chat_image_title.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.chat_image_title)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // Reached when no app can handle ACTION_GET_CONTENT.
            Snackbar.make(v,"\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction("Error", null).show();
        }
    }

    private void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button's layout params are replaced after the dialog is shown, to
                // give it the alertdialog_margin on both sides.
                Button b = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                b.setLayoutParams(params);
            }
        });

        alertDialog.show();
    }

    private void setUserIcon(Uri uri){

        // Path resolution and decoding run on a new thread. A content URI is queried for its DATA
        // column and a file URI gives its path directly. If either yields null, FileUtils.getPath
        // is tried.
        final Runnable runnable = new Runnable() {
            public void run() {

                String fileName = null;
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    try{
                        String[] filePathColumn = { MediaStore.Files.FileColumns.DATA };
                        Cursor cursor = getContentResolver().query(uri, filePathColumn,
                                null, null, null);
                        if (cursor != null) {
                            try {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                                if (cursor.moveToFirst()) {
                                    fileName = cursor.getString(columnIndex);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                    catch (Exception e){}}
                else if ("file".equalsIgnoreCase(uri.getScheme())) {

                    fileName = uri.getPath();
                }
                if(fileName==null)
                    fileName = FileUtils.getPath(GroupSessionInfoActivity.this, uri);
                Log.e(toString(), "fileName=" + fileName);

                int avatarWidth = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_width);
                int avatarHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avattar_height);
                // Example: with the app bar measured at 1080x600 and smaller menu dimens, the
                // thumbnail is extracted for 1080x600.
                final Bitmap bitmap = ScalingUtilities.extractThumbnail(fileName, Math.max(avatarWidth, appWidth),
                        Math.max(avatarHeight, appHeight));
                // A failed decode leaves currenticon and the displayed image as they were.
                if(bitmap == null) return;
                currenticon = new File(fileName);
                // Views are changed only on the main thread. The default avatar and the llShadow
                // background are cleared so the picked image shows.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.ivAvatar)).setImageBitmap(bitmap);
                        ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                        findViewById(R.id.llShadow).setBackground(null);


                    }
                });

            }
        };

        new Thread(runnable).start();
    }

    private void getAvatar() {

        final Runnable runnable = new Runnable() {
            public void run() {
                // Sessions without an avatar keep the default group image.
                if(!sessionInfo.hasAvatar()) return;
                Bitmap bmp=null;
                try {
                    // Fetches the avatar file, then scales it to the app bar size. Errors are
                    // logged and leave bmp null, so nothing is shown.
                    File avatar = ClientSingleton.getClientConnector().getAvatar(sessionInfo);
                    bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(avatar, appWidth, appHeight);
                }catch (Exception e){
                    MobileApplication.errorToLog(e);}

                if(bmp!=null) {
                    final Bitmap bitmap = bmp;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.ivAvatar)).setImageBitmap(bitmap);
                            ((ImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }};

        new Thread(runnable).start();
    }

    /**
     * Runs on the first global layout, stores the app bar size, starts the avatar load, and then
     * unregisters itself so it fires once. The SDK check picks the removal method available on the
     * running API level.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Ensure you call it only once :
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
     * These accessors read live from sessionInfo, so they reflect picker results before anything
     * is saved.
     */
    public int getSessionStatus() {
    	return sessionInfo.getStatus();

    }

    public List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }
    public List<String> getAdmins() {
        return sessionInfo.getAdmins();
    }

    @Override
    public void onListFragmentInteraction(boolean admins) {
        try {
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", admins);
            intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionInfo.getSessionId());

            MyParsel parties = new MyParsel();
            List<String> adminIds = sessionInfo.getAdmins();
            for (String member:adminIds)
                parties.addObject(member);
            intent.putExtra("admins", parties);

            parties = new MyParsel();
            List<ContactInfo> members = sessionInfo.getParties();
            for (ContactInfo member:members)
                parties.addObject(member.getUserID());
            intent.putExtra("parties", parties);

            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        }
        catch (Exception e){
            MobileApplication.errorToLog(e);
        }
    }

    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Any SESSIONS_EVENT reloads the list, whatever session it concerns, including the
            // broadcast that updateSession sends after an avatar upload.
            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                MobileApplication.toLog(toString(), "updateSessionMembers 3=" + sessionInfo.getParties());
                sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }

    /**
     * On a worker thread the steps run in this order: autoanswer, name check, rename in
     * sessionInfo, member diff, avatar upload, admin update, a fallback rename request, then a
     * delayed finish.
     */
    private void updateSession() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    MobileApplication.getInstance().switchAutoanswer(swAutoanswer.isChecked());
                }catch (Exception e){
                }
                String newName = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
                // An empty name shows an alert and returns without sending anything or closing the
                // screen.
                if(newName.length()==0) {
                    MobileApplication.showAlert(GroupSessionInfoActivity.this, getString(R.string.group_warning1), "Error");
                    return;
                }
                if(!oldName.equals(newName))
                        sessionInfo.setName(newName);
                boolean successful = false;
                // The membership diff runs only when members were picked. Example: old {A,B,C},
                // admins {A}, picked {A,C,D} gives join {D}. B is cancelled if it is approved,
                // because it is not an admin and not picked.
                if (!newMembers.isEmpty()) {

                    MobileApplication.getInstance().noDisturb(sessionInfo, swNoDisturb.isChecked());

                    List<ContactInfo> partiesToCancel = new ArrayList<>();
                    List<ContactInfo> partiesToJoin = new ArrayList<>();
                    List<ContactInfo> list = new ArrayList<>();
                    for(int i=0; i < newMembers.size(); i++) {
        				String partyUri = newMembers.get(i);
        				try {
        					ContactInfo contact = ClientSingleton.getClientConnector().getContact(partyUri);
        					list.add(contact);
        				} catch (Exception e) {
        					MobileApplication.errorToLog(e);
        				}}
        			for (int i=0; i<list.size(); i++)
                    {
                        ContactInfo newContactFromList = list.get(i);
                        // Membership uses ContactInfo.contains/equals, not user id comparison.
                        if (!oldMembers.contains(newContactFromList))
                            partiesToJoin.add(newContactFromList);
                    }
                    for (ContactInfo oldContactFromList : oldMembers)
                    {

                        // Admins and contacts not approved are never put in the cancel set.
                        if (!oldAdmins.contains(oldContactFromList.getUserID()) && MobileApplication.getInstance().isContactApproved(oldContactFromList))
                            if (!list.contains(oldContactFromList))
                                partiesToCancel.add(oldContactFromList);
                    }
                    if(!partiesToJoin.isEmpty()) {
                        // Joiners are sent with operation 1 and removals with operation 2, each as
                        // a HashSet.
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, 1, new HashSet<>(partiesToJoin), false);
                        successful = true;
                    }
                    if(!partiesToCancel.isEmpty()) {
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, 2, new HashSet<>(partiesToCancel), false);
                        successful = true;
                    }}
                Log.e(this.toString(), "file=" + currenticon);

                boolean avatarSet = false;
                // A picked avatar that still exists is uploaded, and the session update is sent
                // with the final flag true. A SESSIONS_EVENT with event 3 and this session id is
                // then broadcast so listeners refresh.
                if(currenticon!=null && currenticon.exists())
                {
                    Log.e(this.toString(), "file.exists=" + currenticon.exists());
                    try {
                        ClientSingleton.getClientConnector().setAvatar(sessionInfo, currenticon);
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1,new HashSet<>(), true);
                        Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                        intent.putExtra(IntentConstants.KEY_SESSION_EVENT, 3);
                        intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionInfo.getSessionId());

                        sendBroadcast(intent);
                        successful = true;
                        avatarSet = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Admin changes go out in a plain -1 update, unless the avatar update already sent
                // the session.
                if (!avatarSet && !newAdmins.isEmpty()){

                    SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1,new HashSet<>(), false);
                    successful = true;
                }
                // A rename alone gets its own request only when no other request went out. The
                // earlier requests already carried sessionInfo with setName applied.
                if (!successful && !oldName.equals(newName))
                    SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1,new HashSet<>(), false);

                // Finishes on the main thread 150 ms after the requests have been issued.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();

                    }
                }, 150);
            }
        }).start();
    }

/**
 * Example: a timestamp on the 5th of March at 14:30 gives "05 Mar <group_label10> 14:30". The
 * month name comes from the default locale and is cut to its first three characters.
 */
public String getDateWMonthString(long aDate) {
    return S3FMT.format(aDate) + " " + new SimpleDateFormat("MMMM").format(aDate).substring(0, 3) + " " + getString(R.string.group_label10) + " "  + S1FMT.format(aDate);


}

/**
 * Formatters use the default locale. S1FMT gives the time and S3FMT the two-digit day for
 * getDateWMonthString.
 */
private SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
private SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
private SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

	Handler handler = new Handler();

	/**
	 * Exposes the member list view created in onCreate.
	 */
	public RecyclerView getRecyclerView() {
		return recyclerView;
	}
}
