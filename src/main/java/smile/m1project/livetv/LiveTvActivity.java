/*
 * Screen where the user chooses who may see their live TV channel (nobody, a chosen contact list,
 * or everyone), with a settings tab and a tab for viewing other channels. onCreate sets the two
 * switches from the connector's "terminalType" property, and onCreateOptionsMenu opens the first
 * tab once the OK item exists, because displayView uses that item. displayView swaps one of three
 * fragments into container_body and refreshes the tab strip through switchFragment. Tapping OK
 * pushes the member diff and transmit mode to the client singletons, then finishes with result 1.
 * A receiver that is active only between onResume and onPause forwards contact state and image
 * events to the view fragment.
 */
package smile.m1project.livetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.m1.M1Utils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.permissions.SystemAlertPermission;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.livetv.fragments.GetShowToListFragment;
import smile.m1project.livetv.fragments.LiveTvSettingsFragment;
import smile.m1project.livetv.fragments.LiveTvViewFragment;

public class LiveTvActivity extends PermissionRequestActivity implements View.OnClickListener, 
        MenuItem.OnMenuItemClickListener, GetShowToListFragment.OnAddToChatListFragmentInteractionListener,
        LiveTvViewFragment.OnViewChannelFragmentInteractionListener {

    /**
     * Together with showToList this encodes the transmit mode saved on OK: showToAll checked gives
     * 3, only showToList gives 2, neither gives 1.
     */
    private SwitchCompat showToAll;
    private SwitchCompat showToList;
   
    /**
     * Tab ids passed to displayView and stored in currentFragment; onCreateOptionsMenu passes the
     * literal 0, which is LIVE_TV.
     */
    private final int LIVE_TV = 0;
    private final int LIVE_TV_SETTINGS = 1;
    private final int LIVE_TV_VIEW = 2;
            
    private GetShowToListFragment getSelContactsFragment;
    private LiveTvSettingsFragment liveTvSettingsFragment;
    private LiveTvViewFragment liveTvViewFragment;
    /**
     * Starts at -1 so the first displayView call is never skipped by its same-tab check.
     */
    private int currentFragment = -1;
    /**
     * Created with the activity, so the delayed UI runnables posted through it run on the main
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays null until onCreateOptionsMenu runs; displayView dereferences it, so tabs must not be
     * shown before the menu exists.
     */
    private MenuItem okItem;
    private String TAG = "LiveTvActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.live_tv_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        findViewById(R.id.llSwitchLiveTv).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        findViewById(R.id.llViewLiveTv).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.drawer_live_tv));

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white);
        upArrow.setColorFilter(getResources().getColor(R.color.white_white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        showToAll = (SwitchCompat) findViewById(R.id.swLabel2);
        showToList = (SwitchCompat) findViewById(R.id.swLabel4);
        
        getSelContactsFragment = GetShowToListFragment.newInstance();
        
        // -1 stands for "property not set". Example: no property gives -1, so both switches end up
        // off.
        int channelMode = -1;
        if (ClientSingleton.getClientConnector().getProperty("terminalType") != null) {
            channelMode = (Integer) ClientSingleton.getClientConnector().getProperty("terminalType");
        } 
        // Mapping: -1 or 1 turns both off, 2 checks only the list switch, and any other value,
        // such as 3, checks only showToAll.
        if (channelMode == -1 || channelMode == 1) {
            showToAll.setChecked(false);
            showToList.setChecked(false);
        } else if (channelMode == 2) {
            showToAll.setChecked(false);
            showToList.setChecked(true);
        } else {
            showToAll.setChecked(true);
            showToList.setChecked(false);
        }
        
        
        // The listener is attached after the initial setChecked calls, so restoring the saved
        // state does not open the dialog. Only switching on asks for confirmation; switching off
        // changes nothing here.
        showToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    showDialog();
                }
            }
        });

        ImageView ivLiveTvSettings = (ImageView) findViewById(R.id.ivLiveTvSettings);
        Bitmap bitmapSettigs = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_settings_white, false);
        ivLiveTvSettings.setImageBitmap(bitmapSettigs);

        ivLiveTvSettings.setOnClickListener(this);
        findViewById(R.id.tvSwitchLiveTv).setOnClickListener(this);
        findViewById(R.id.tvViewLiveTv).setOnClickListener(this);
        
    }
    
    /**
     * Once attached, turning on the list switch turns off showToAll and switches itself back off
     * when no contacts are chosen. If getSelected throws, the check falls back to getMembers.
     */
    public void initListener(){
        showToList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    showToAll.setChecked(false);
                    if(getSelContactsFragment != null){
                        try {
                            if (getSelContactsFragment.getSelected().isEmpty()){
                                showToList.setChecked(false);
                            }
                        } catch(Exception e){
                            if (getSelContactsFragment.getMembers().isEmpty()){
                                showToList.setChecked(false);
                            }
                        }
                    }else{
                        if (getSelContactsFragment.getMembers().isEmpty()){
                            showToList.setChecked(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the contact-list fragment to refresh its adapter; it does nothing if that fragment is
     * null.
     */
    public void updateMembers(){
        if(getSelContactsFragment != null)
            getSelContactsFragment.updateAdapterMembers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver covers all five actions; a new instance is registered on each resume and
        // removed in onPause, so events arrive only while the screen is in the foreground.
        IntentFilter intFilter = new IntentFilter(Constants.HIDE_WAIT_LAYOUT);
        intFilter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        intFilter.addAction(Constants.IMAGE_LOAD);
        intFilter.addAction(Constants.LIVE_TV_CONNECTED);
        intFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        liveTVBroadcastReceiver = new LiveTVBroadcastReceiver();
        registerReceiver(liveTVBroadcastReceiver, intFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception from unregistering is swallowed, so pausing never fails over the receiver.
        try {
            if (liveTVBroadcastReceiver != null)
                unregisterReceiver(liveTVBroadcastReceiver);
        } catch (Exception e) { }
        
        // Turns swipe back on for the view fragment, undoing the disable done in
        // onViewChannelFragmentInteraction when a channel call starts.
        if (liveTvViewFragment != null) {
            liveTvViewFragment.swipeLayoutEnable(true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Compares the selected contacts with the fragment's current members, using ContactInfo
     * equality for contains. Selected contacts that are not members get status 5, and members that
     * are no longer selected get status 4. Example: members {A,B}, selected {B,C} gives add=[C]
     * and remove=[A]; B is left unchanged.
     */
    private void updateMembers(List<ContactInfo> contactInfo) {
        
        MobileApplication.toLog(TAG, "updateMembers liveTv list=" + contactInfo);

        MobileApplication.toLog(TAG, "updateMembers liveTv members =" + getSelContactsFragment.getMembers());
        
        List<ContactInfo> add = new ArrayList<>();
        List<ContactInfo> remove = new ArrayList<>();
            
        for (ContactInfo ci : contactInfo) {
            if (!getSelContactsFragment.getMembers().contains(ci)) {
                add.add(ci);
            }
        }

        MobileApplication.toLog(TAG, "updateMembers liveTv add=" + add);
        
        for (ContactInfo ci : getSelContactsFragment.getMembers()) {
            if (!contactInfo.contains(ci)) {
                remove.add(ci);
            }
        }

        MobileApplication.toLog(TAG, "updateMembers liveTv remove=" + remove);
        
        // Each contact is updated in its own try, so one failure is logged and the rest are still
        // processed.
        if (!add.isEmpty()) {
            for (ContactInfo ci : add) {
                try {
                    ClientSingleton.getClientConnector().updateContactStatus(ci, 5);
                } catch (Exception ex) {
                    MobileApplication.errorToLog(ex);
                }
            }
        }

        if (!remove.isEmpty()) {
            for (ContactInfo ci : remove) {
                try {
                    ClientSingleton.getClientConnector().updateContactStatus(ci, 4);
                } catch (Exception ex) {
                    MobileApplication.errorToLog(ex);
                }
            }
        }
      
    }

    /**
     * Returns at once when the requested tab is already showing, so repeated taps do not re-commit
     * a transaction. The settings and view fragments are created on first use and reused after
     * that; the contact-list fragment comes from onCreate. For an unrecognised id, currentFragment
     * still changes but no transaction is committed.
     */
    public void displayView(int fragment) {

        if (currentFragment == fragment) {
            return;
        } else {
            currentFragment = fragment;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (fragment) {
            case LIVE_TV:
                // OK is visible on the contact-list and settings tabs and hidden on the view tab,
                // where there is nothing to save.
                okItem.setVisible(true);
                if(findViewById(R.id.trLiveTvTop).getVisibility() != View.VISIBLE){
                    findViewById(R.id.trLiveTvTop).setVisibility(View.VISIBLE);
                }
                
                ft.replace(R.id.container_body, getSelContactsFragment);
                ft.commit();
                break;
            case LIVE_TV_SETTINGS:
                okItem.setVisible(true);
                if (liveTvSettingsFragment == null)
                    liveTvSettingsFragment = LiveTvSettingsFragment.newInstance();
                ft.replace(R.id.container_body, liveTvSettingsFragment);
                ft.commit();
                break;
            case LIVE_TV_VIEW:
                okItem.setVisible(false);
                if (liveTvViewFragment == null)
                    liveTvViewFragment = new LiveTvViewFragment();
                ft.replace(R.id.container_body, liveTvViewFragment);
                ft.commit();
                // The check runs 100 ms later because a committed transaction is applied
                // asynchronously. It starts the first search only if the view fragment's adapter
                // has no items, so returning to the tab keeps earlier results.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(liveTvViewFragment.getFindContactAdapter().getItemCount() == 0)
                            liveTvViewFragment.firstSearch();
                    }
                }, 100);
                break;
        }

        // The top row holding the switches is shown only on the LIVE_TV tab and removed (GONE) on
        // the others.
        if (currentFragment == LIVE_TV) {
            if(findViewById(R.id.trLiveTvTop).getVisibility() != View.VISIBLE){
                findViewById(R.id.trLiveTvTop).setVisibility(View.VISIBLE);
            }
        } else {
            if(findViewById(R.id.trLiveTvTop).getVisibility() != View.GONE){
                findViewById(R.id.trLiveTvTop).setVisibility(View.GONE);
            }
        }
        switchFragment();
      
    }

    /**
     * Redraws the two-tab strip from currentFragment. LIVE_TV and LIVE_TV_SETTINGS both highlight
     * the switch tab, its indicator shown and its text white, while the view tab uses the trwhite
     * color; the view tab reverses this.
     */
    public void switchFragment() {

        if (currentFragment == LIVE_TV || currentFragment == LIVE_TV_SETTINGS) {
            findViewById(R.id.vSwitchLiveTv).setVisibility(View.VISIBLE);
            findViewById(R.id.vViewLiveTv).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tvSwitchLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
            ((TextView)findViewById(R.id.tvViewLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));
        } else {
            findViewById(R.id.vViewLiveTv).setVisibility(View.VISIBLE);
            findViewById(R.id.vSwitchLiveTv).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tvViewLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
            ((TextView)findViewById(R.id.tvSwitchLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));
        }

    }

    /**
     * The first tab is opened here rather than in onCreate because displayView needs okItem.
     * Exceptions from that step are logged, and the menu is still shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        getMenuInflater().inflate(R.menu.ok_menu, menu);

        okItem = menu.findItem(R.id.action_ok);
        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.nav_done, true);
        Drawable d = new BitmapDrawable(getResources(), bitmap);
        okItem.setIcon(d);
        okItem.setOnMenuItemClickListener(this);
        try {
            displayView(0);
            switchFragment();
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        
        return true;
    }

    /**
     * If any sharing is on and the overlay permission is missing, this only asks for it and
     * returns without saving; the user must tap OK again. Otherwise it syncs members, stores the
     * transmit mode (3 everyone, 2 list, 1 off), sets the foreground mode, then finishes with
     * result 1 after 100 ms.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            
            if(showToAll.isChecked() || showToList.isChecked()){
                Log.e(TAG, "SystemAlertPermission.isSystemAlertPermissionGranted(LiveTvActivity.this) " + SystemAlertPermission.isSystemAlertPermissionGranted(LiveTvActivity.this));
                if (!SystemAlertPermission.isSystemAlertPermissionGranted(LiveTvActivity.this)) {
                    SystemAlertPermission.checkSystemAlertPermission(LiveTvActivity.this);
                    return true;
                }
            }

            try {
                // A failure here is only logged, so the transmit mode is still saved even when the
                // member sync fails.
                updateMembers(getSelContactsFragment.getSelected());
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            try {
                if (showToAll.isChecked()) {
                    ClientSingleton.getClassSingleton().setChannelTransmit(3);
                } else if (showToList.isChecked()) {
                    ClientSingleton.getClassSingleton().setChannelTransmit(2);
                } else {
                    ClientSingleton.getClassSingleton().setChannelTransmit(1);
                }
                M1Utils.switchLiveTvForegroundMode(showToAll.isChecked() || showToList.isChecked());
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
                return true;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LiveTvActivity.this.setResult(1);
                    LiveTvActivity.this.finish();
                }
            }, 100);
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation also finishes with result 1 but saves nothing, so switch changes are
        // dropped.
        if (item.getItemId() == android.R.id.home) {
            setResult(1);
            finish();
        }

        return true;
    }


    /**
     * Runs on the main thread and drives the view fragment in response to client broadcasts.
     */
    class LiveTVBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            final String intentName = intent.getAction();
            
            // Every action, including LIVE_TV_CONNECTED, is ignored until the view tab has created
            // its fragment and that fragment has an adapter.
            if (liveTvViewFragment == null || liveTvViewFragment.getFindContactAdapter() == null) {
                return;
            }
            
            if (Constants.HIDE_WAIT_LAYOUT.equals(intentName)) {
                intent.getBooleanExtra("close", false);
                // Swipe is turned back on 100 ms after the wait layout is hidden.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        liveTvViewFragment.swipeLayoutEnable(true);
                    }
                }, 100);
            } else if (IntentConstants.CONTACT_STATE_CHANGED.equals(intentName)) {
                try {
                    String contactId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                    // The broadcast carries only an id, so the contact is looked up through the
                    // connector; an unknown id gives null and the event is skipped.
                    ContactInfo contactInfo = ClientSingleton.getClientConnector().getContactInfo(contactId);
                    Log.e("LiveTV", "BroadcastContacts.STATE_CHANGED contactInfo=" + contactInfo);
                    if (contactInfo != null) {
                        liveTvViewFragment.checkChannels(contactInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (IntentConstants.CONTACT_IMAGE_CHANGED.equals(intentName)) {
                try {
                    String contactId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                    // Image changes and image loads both refresh the row for this contact id, with
                    // code 4 here and 0 for IMAGE_LOAD.
                    liveTvViewFragment.updateHolder(contactId, 4);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            } else if (Constants.LIVE_TV_CONNECTED.equals(intentName)) {
                // Once a live TV connection is reported, the screen closes without setting a
                // result.
                LiveTvActivity.this.finish();
            } else if (Constants.IMAGE_LOAD.equals(intentName)) {
                try {
                    String contactId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                    liveTvViewFragment.updateHolder(contactId, 0);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
           
        }

    }
    /**
     * Set in onResume and checked for null in onPause before unregistering.
     */
    private LiveTVBroadcastReceiver liveTVBroadcastReceiver;

    /**
     * Uses position as an index into the RecyclerView's laid-out children, then walks that row's
     * descendants for the view with id cbSelectItem and swaps its icon between check and uncheck.
     * When getAllChildren returns null, nothing changes.
     */
    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean isChecked) {

        View view_item = getSelContactsFragment.getRecyclerView().getChildAt(position);
        ArrayList<View> viewItems = MobileApplication.getInstance().getAllChildren(view_item);
        if (viewItems != null) {
            for (View view: viewItems) {
                if (view instanceof ImageView) {
                    ImageView cbSelectItem = (ImageView) view;
                    if (cbSelectItem.getId() == R.id.cbSelectItem) {
                        try {
                            cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isChecked ? R.raw.check : R.raw.uncheck));
                            view_item.requestLayout();
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contactInfo) {

    }

    /**
     * Sets the global channel-view flag, places a call to the contact's number, and turns off
     * swipe until onPause turns it back on.
     */
    @Override
    public void onViewChannelFragmentInteraction(final ContactInfo contactInfo) {
        ClientSingleton.IS_VIDEO_CHANNEL_VIEW = true;
        MobileApplication.makeCall(contactInfo.getNumber(), true);
        liveTvViewFragment.swipeLayoutEnable(false);
    }

    /**
     * Each tap target opens its tab; exceptions, for example from displayView running before
     * okItem exists, are logged rather than thrown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivLiveTvSettings:
                try {
                    displayView(LIVE_TV_SETTINGS);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                return;
            case R.id.tvSwitchLiveTv:
                try {
                    displayView(LIVE_TV);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                return;
            case R.id.tvViewLiveTv:
                try {
                    displayView(LIVE_TV_VIEW);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                return;
        }
    }

    /**
     * Asks for confirmation after showToAll is switched on: No unchecks it, and Yes leaves it
     * checked. The margins are applied in the show listener because the dialog's buttons can be
     * fetched only once it is shown; here the negative button gets horizontal margins from
     * alertdialog_margin. Any failure to build or show the dialog is logged, and the switch stays
     * on.
     */
    private void showDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(MobileApplication.APPLICATION_NAME)
                    .setMessage(getString(R.string.livetv_lable7))
                   
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                        showToAll.setChecked(false);
                                }
                            });
            
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            
            AlertDialog alertDialog = builder.create();

            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    Button btnAccept = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                    layoutParams.setMargins(margin, 0, margin, 0);
                    btnAccept.setLayoutParams(layoutParams);
                }
            });

            alertDialog.show();

        } catch (Exception exception) {
            MobileApplication.errorToLog(exception);
        }
    }
    
    
}
