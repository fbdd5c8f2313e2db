/*
 * Hosts a settings screen that shows one fragment at a time in a single container, starting with a
 * header list. The listener callbacks it implements either open a sub-screen, return to the list,
 * or start password or registration change. The field currentFragment records which screen is
 * shown, and both the toolbar home button and the back key read it to choose between the header
 * list, the messages screen or closing. Sub-activities for password, registration, ringtone and
 * notification sound are started for a result. onActivityResult then either forwards login data to
 * this activity's caller or stores the picked sound URI and refreshes the notification fragment.
 * The setTag and setProperty pair keeps boolean client properties in ImageView tags and checkbox
 * icons, and for the toolbar key it also starts or stops foreground mode through M1Utils.
 */
package smile.m1project.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.m1.M1Utils;
import smile.android.api.services.SipService;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.changepassword.ChangePasswordActivity;
import smile.m1project.settings.changeregistration.ChangeRegistrationActivity;
import smile.m1project.settings.fragments.ActiveSessionsFragment;
import smile.m1project.settings.fragments.BackupFragment;
import smile.m1project.settings.fragments.ConfidentialityFragment;
import smile.m1project.settings.fragments.DoorphoneSettingFragment;
import smile.m1project.settings.fragments.GalleryFragment;
import smile.m1project.settings.fragments.HeadersFragment;
import smile.m1project.settings.fragments.MessagesFragment;
import smile.m1project.settings.fragments.NotificationFragment;
import smile.m1project.settings.fragments.RadioSettingFragment;
import smile.m1project.settings.fragments.SharedFragment;

public class SettingsActivity extends PermissionRequestActivity
        implements HeadersFragment.OnFragmentInteractionListener, SharedFragment.OnFragmentInteractionListener, ConfidentialityFragment.OnFragmentInteractionListener
{

    //Фрагменты
    private static final int CONFIDENTIALY_FRAGMENT = 0x00;
    /**
     * Screen codes passed to displayView and kept in currentFragment. Only RADIO_FRAGMENT is
     * public, so it is the only one of these codes that other classes can refer to.
     */
    private static final int NOTIFICATION_FRAGMENT  = 0x01;
    private static final int MESSAGES_FRAGMENT      = 0x02;
    private static final int GALLERY_FRAGMENT       = 0x03;
    private static final int SESSIONS_FRAGMENT      = 0x04;
    private static final int BACKIP_FRAGMENT        = 0x05;
    private static final int SHARED_FRAGMENT        = 0x06;
    private static final int DOORPHONE_FRAGMENT     = 0x07;
    public static final int RADIO_FRAGMENT          = 0x08;
    private static final int HEADERS_FRAGMENT       = 0x0A;
    /**
     * Starts on the header list. displayView overwrites it before its switch, so a code that
     * matches no case still changes it while the visible fragment stays the same.
     */
    private int currentFragment = HEADERS_FRAGMENT;

    //HeadersFragment
    private HeadersFragment headersFragment;
    //NotificationFragment
    private NotificationFragment notificationFragment;
    //MessagesFragment
    private MessagesFragment messagesFragment;
    //GalleryFragment
    private GalleryFragment galleryFragment;
    //ActiveSessionsFragment
    private ActiveSessionsFragment sessionFragment;
    //BackupFragment
    private BackupFragment backupFragment;
    //SharedFragment
    private SharedFragment sharedFragment;
    //DoorphoneSettingFragment
    private DoorphoneSettingFragment doorphoneSettingFragment;
    //RadioSettingFragment
    private RadioSettingFragment radioFragment;
    //ConfidentialityFragment
    private ConfidentialityFragment confidentialityFragment;

    /**
     * Toolbar title, rewritten by every displayView case to name the screen now shown.
     */
    private TextView tvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The toolbar becomes the action bar so its home arrow arrives as android.R.id.home in
        // onOptionsItemSelected. The built-in title is hidden and tvTitle is used instead.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Must be looked up before displayView runs, because every case writes to it.
        tvTitle = (TextView) findViewById(R.id.tvUserName);

        try
        {
            // Any exception from the first transaction is logged, so onCreate still completes.
            displayView(HEADERS_FRAGMENT); //Отображаем заголовочный фрагмент настроек
        }
        catch (Exception ex)
        {
            MobileApplication.errorToLog(ex);
        }
    }

    // Обработка нажатий
    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {

            case android.R.id.home:

                // Home on the header list closes with RESULT_OK. From the radio screen it goes to
                // the messages screen, and from any other screen it goes back to the header list.
                if (currentFragment == HEADERS_FRAGMENT) //Если Это просто показ пунктов настройки
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else if (currentFragment == RADIO_FRAGMENT)
                {
                    try
                    {
                        // radioFragment is non-null here because currentFragment only becomes
                        // RADIO_FRAGMENT inside displayView, whose radio case creates the
                        // fragment.
                        radioFragment.update();
                        displayView(MESSAGES_FRAGMENT);
                    }
                    catch (Exception ex)
                    {
                        MobileApplication.errorToLog(ex);
                    }
                }
                else
                {
                    try
                    {
                        displayView(HEADERS_FRAGMENT);
                    }
                    catch (Exception ex)
                    {
                        MobileApplication.errorToLog(ex);
                    }
                }
                break;

        }
        // Returns false in every case, including after home has been handled.
        return false;
    }

    //--------------------------------------------------------------------------------------------------
    //Создание нужного фрагмента настроек
    public void displayView(int fragmentNumber)
    {
        currentFragment = fragmentNumber;
        // A fresh transaction on every call. Each case commits it, so a code with no case leaves
        // it uncommitted and the container unchanged.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (fragmentNumber)
        {

            // Отображаем заголовочный фрагмент для настроек
            case HEADERS_FRAGMENT:
                // Each fragment is created lazily once and kept in its field, so returning to a
                // screen reuses the same instance.
                if (headersFragment == null)
                    headersFragment = new HeadersFragment();
                tvTitle.setText(getString(R.string.main_menu_action3));
                // replace drops whatever fragment is in container_body. Nothing is added to the
                // back stack, so onBackPressed alone decides what the back key does.
                fragmentTransaction.replace(R.id.container_body, headersFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Уведомления
            case NOTIFICATION_FRAGMENT:
                if (notificationFragment == null)
                    notificationFragment = new NotificationFragment();
                tvTitle.setText(getString(R.string.settings_level1_l2));
                fragmentTransaction.replace(R.id.container_body, notificationFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Конфиденциальность
            case CONFIDENTIALY_FRAGMENT:
                if (confidentialityFragment == null)
                    confidentialityFragment = new ConfidentialityFragment();
                tvTitle.setText(getString(R.string.settings_level1_l1));
                fragmentTransaction.replace(R.id.container_body, confidentialityFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Настройки чатов
            case MESSAGES_FRAGMENT:
                if (messagesFragment == null)
                    messagesFragment = new MessagesFragment();
                tvTitle.setText(getString(R.string.settings_level1_l3));
                fragmentTransaction.replace(R.id.container_body, messagesFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Управление МЕДИА-файлами
            case GALLERY_FRAGMENT:
                if (galleryFragment == null)
                    galleryFragment = new GalleryFragment();
                tvTitle.setText(getString(R.string.settings_level1_l4));
                fragmentTransaction.replace(R.id.container_body, galleryFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Активные сессии
            case SESSIONS_FRAGMENT:
                if (sessionFragment == null)
                    sessionFragment = new ActiveSessionsFragment();
                tvTitle.setText(getString(R.string.settings_level1_l5));
                fragmentTransaction.replace(R.id.container_body, sessionFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Резервное копирование
            case BACKIP_FRAGMENT:
                if (backupFragment == null)
                    backupFragment = new BackupFragment();
                tvTitle.setText(getString(R.string.settings_level1_l6));
                fragmentTransaction.replace(R.id.container_body, backupFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Дополнительные настройки
            case SHARED_FRAGMENT:
                if (sharedFragment == null)
                    sharedFragment = new SharedFragment();
                tvTitle.setText(getString(R.string.settings_level1_l7));
                fragmentTransaction.replace(R.id.container_body, sharedFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Домофон
            case DOORPHONE_FRAGMENT:
                if (doorphoneSettingFragment == null)
                    doorphoneSettingFragment = new DoorphoneSettingFragment();
                tvTitle.setText(getString(R.string.doorphone));
                fragmentTransaction.replace(R.id.container_body, doorphoneSettingFragment);
                fragmentTransaction.commit();
                break;

            //Отображаем фрагмент Радиостанция
            case RADIO_FRAGMENT:
                // This instance is the one whose update() onOptionsItemSelected calls when leaving
                // by the home button.
                if (radioFragment == null)
                    radioFragment = new RadioSettingFragment();
                tvTitle.setText(getString(R.string.radio_settings_title));
                fragmentTransaction.replace(R.id.container_body, radioFragment);
                fragmentTransaction.commit();
                break;

        }
    }

    // Обработка нажатий
    //--------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Back from any sub-screen, the radio screen included, returns to the header list without
        // calling radioFragment.update. Only on the header list does the default behaviour close
        // the activity.
        if (currentFragment != HEADERS_FRAGMENT)
        {
            try
            {
                displayView(HEADERS_FRAGMENT);
            }
            catch (Exception ex)
            {
                MobileApplication.errorToLog(ex);
            }
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onHeaderPressed(int fragmentNumber)
    {
        try
        {
            // The number comes straight from the calling fragment. A value matching no case
            // changes currentFragment but shows nothing new.
            displayView(fragmentNumber);
        }
        catch (Exception ex)
        {
            MobileApplication.errorToLog(ex);
        }
    }

    @Override
    public void onRefreshToDefaultsPressed()
    {
        try
        {
            // This activity's only part in a reset is to reload the header list.
            displayView(HEADERS_FRAGMENT);
        }
        catch (Exception ex)
        {
            MobileApplication.errorToLog(ex);
        }
    }

    @Override
    public void onChangePasswordPressed(boolean change_pass)
    {

        // true opens password change with the password and mode extras both set to true. false
        // opens registration change with no extras. Both results come back in onActivityResult.
        if (change_pass)
        {
            Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
            intent.putExtra("password", true);
            intent.putExtra("mode", true);
            startActivityForResult(intent, CHANGE_PASSWORD);
        }
        else
        {

            Intent intent = new Intent(SettingsActivity.this, ChangeRegistrationActivity.class);
            startActivityForResult(intent, CHANGE_REGISTRATION_TYPE);
        }
    }

    /**
     * Request codes for startActivityForResult. They must stay distinct, because onActivityResult
     * dispatches on them alone.
     */
    private final int CHANGE_PASSWORD           = 5001;
    private final int CHANGE_REGISTRATION_TYPE  = 5002;
    public static final int NOTIFICATION_RINGTONE = 5003;
    public static final int NOTIFICATION_SOUND = 5004;
    /**
     * Created with the activity on the UI thread, so the delayed runnables posted in
     * onActivityResult run there and may touch the fragment's views.
     */
    private Handler handler = new Handler();

    public void setRingtone()
    {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The picker's Default entry maps to M1Utils.getRingtoneUri(), and its Silent entry is
        // hidden. The choice returns under NOTIFICATION_RINGTONE.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, M1Utils.getRingtoneUri());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        startActivityForResult(intent, NOTIFICATION_RINGTONE);
    }

    public void setNotificationSound()
    {
        // Same picker, set up for notification sounds. Its default comes from
        // M1Utils.getNotificationUri(), and the result returns under NOTIFICATION_SOUND.
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, M1Utils.getNotificationUri());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, NOTIFICATION_SOUND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MobileApplication.toLog(this.toString(), "SettingsActivity onActivityResult requestCode=" + requestCode);
        switch (requestCode)
        {
            case CHANGE_PASSWORD:
                // Result code 1, the value of Activity.RESULT_FIRST_USER, counts as success. Any
                // other code, such as a cancel, keeps settings open.
                if (resultCode == 1)
                {
                    Intent intent = new Intent();
                    String login = data.getStringExtra("login");
                    String password = data.getStringExtra("password");
                    // The null checks keep absent values out of the forwarded intent. Whatever is
                    // present is returned with the same code 1 to whoever started this activity,
                    // and then this activity finishes.
                    if (login != null)
                        intent.putExtra("login", login);
                    if (password != null)
                        intent.putExtra("password", password);
                    setResult(1, intent);
                    finish();
                }
                break;
            case CHANGE_REGISTRATION_TYPE:
                if (resultCode == 1)
                {
                    Intent intent = new Intent();
                    String login = data.getStringExtra("login");
                    String password = data.getStringExtra("password");
                    if (login != null)
                        intent.putExtra("login", login);
                    if (password != null)
                        intent.putExtra("password", password);
                    setResult(1, intent);
                    finish();
                }
                break;
            case NOTIFICATION_RINGTONE:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        // Only RESULT_OK is handled. A cancelled picker leaves the stored setting
                        // unchanged.
                        Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        MobileApplication.toLog(this.toString(), "uri=" + pickedUri);
                        if (pickedUri != null)
                        {
                            // The URI string is saved under keyNotifyRingtone before the title
                            // refresh is posted.
                            ClientSettings.setParameter("keyNotifyRingtone", pickedUri.toString());
                            // The refresh runs 100 ms later on the UI handler.
                            // notificationFragment is null-checked because it exists only once the
                            // notification screen has been opened.
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (notificationFragment != null)
                                        notificationFragment.setRingtoneTitle();
                                    handler.removeCallbacks(this);
                                }
                            }, 100);

                        }

                        break;
                }
                break;
            case NOTIFICATION_SOUND:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        MobileApplication.toLog(this.toString(), "uri=" + pickedUri);
                        if (pickedUri != null)
                        {
                            // Same flow as the ringtone case, stored under keyNotifySound and
                            // refreshing the notification sound title instead.
                            ClientSettings.setParameter("keyNotifySound", pickedUri.toString());
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (notificationFragment != null)
                                        notificationFragment.setNotifySoundTitle();
                                    handler.removeCallbacks(this);
                                }
                            }, 100);

                        }

                        break;
                }
                break;
        }
        // super runs after the switch for every request code, so the base class still receives
        // every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws a checkbox from a stored boolean property and saves that value in the view's tag.
     * setProperty reads the tag, so setTag must run on a view first.
     */
    public void setTag(ImageView image_view, String key)
    {

        // For showm1toolbar a false property still shows as checked while
        // SipService.isForeground() is true. For example, property false and service foreground
        // give a checked box with tag true.
        boolean isChecked = ClientSingleton.getBooleanProperty(key);
        //Тулбар считается включённым, пока сервис работает в foreground-режиме
        if (key.equals("showm1toolbar") && !isChecked)
            isChecked = SipService.isForeground();
        // Stored boxed, because setProperty parses the tag back through toString.
        image_view.setTag(Boolean.valueOf(isChecked));
        checking(image_view, isChecked);
    }

    private void checking(ImageView v, boolean fl)
    {
        // Chooses the orange checked icon or the black outline icon and renders it from its SVG
        // raw resource through the app image cache.
        Bitmap b = MobileApplication.getInstance().getImageCache().getSvgBitmap(fl ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black, false);
        v.setImageBitmap(b);
    }

    public void setProperty(ImageView image_view, String key)
    {
        // The new value is the inverse of the tag, so a tag of true gives false. getTag() must be
        // non-null here, which setTag guarantees.
        boolean isChecked = !Boolean.valueOf(image_view.getTag().toString()).booleanValue();
        MobileApplication.toLog("SESSINGS", "ClientSingleton.getBooleanProperty(ServiceManager.SHOW_M1_TOOLBAR) "+ClientSingleton.getBooleanProperty("showm1toolbar"));
        MobileApplication.toLog("SESSINGS" ,"ServiceManager.SHOW_M1_TOOLBAR mode "+isChecked+" MobileApplication.isExtraForegraundON()=" +M1Utils.isExtraForegraundON()+" SipService.isForeground()="+SipService.isForeground());

        //Тулбар нельзя выключить, пока включён дополнительный foreground-режим
        if (key.equals("showm1toolbar") && !isChecked && M1Utils.isExtraForegraundON())
        {
            // The toolbar cannot be switched off while M1Utils.isExtraForegraundON() is true. The
            // value reverts to the tag and the property is not written, so the box stays checked.
            isChecked = Boolean.valueOf(image_view.getTag().toString()).booleanValue();

        }
        else
        try
        {
            // A failure to store is logged, and the tag and icon still show the new value.
            ClientSingleton.setProperty(key, isChecked);
        }
        catch (Exception e)
        {
            MobileApplication.errorToLog(e);
        }

        image_view.setTag(Boolean.valueOf(isChecked));
        checking(image_view, isChecked);

        // Foreground changes for the toolbar key run on a new background thread, after the icon is
        // already updated.
        if (key.equals("showm1toolbar"))
        {
            final boolean mode = isChecked;
            new Thread(new Runnable()
            {
                public void run()
                {
                    // Switching on starts foreground only if the service is not already
                    // foreground. Every other case, including on while already foreground, stops
                    // it when M1Utils.isCanSwitchOff() allows.
                    if (mode && !SipService.isForeground())
                        M1Utils.startForeground();
                    else
                    if (M1Utils.isCanSwitchOff())
                        M1Utils.stopForeground();

                }
            }).start();
        }

    }
}
