package smile.m1project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.smile.telephony.sip.SipPort;

import org.json.smile.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Calendar;

import smile.android.api.client.ClientSingleton;
import smile.android.api.services.RingotelRingtoneService;
import smile.android.api.services.SipService;
import smile.m1project.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchJobTest extends SettingsHost {

    /** Each settings page's switches, tapped: the code that reads each setting acts on the change, and the page shows it again. */
    @Test
    public void switchesReachTheCodeThatReadsThem() throws Exception {
        String bobId = account("bob", "secret", null);
        String aliceId = signIn("alice", "secret12");
        Peer bob = new Peer("bob", bobId);
        bob.call("contactAccept", "userid", aliceId);
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));

        // privacy: online status off, sent to the server; her contacts see her away
        row("0");
        row("0");
        await("bob sees alice away", () -> state(bob, aliceId) == 4);
        back();

        // notifications (the page names the phone's sounds): the system's settings off; a silent phone no longer silences the app's ringtone
        ((AudioManager) Activities.top().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(RingotelRingtoneService.isSilentMode());
        row("1");
        row("6");
        assertFalse(RingotelRingtoneService.isSilentMode());
        // sounds other than the phone's defaults picked in the system's sound picker for the ringtone and the message sound
        pick("8", "Bell.ogg", R.id.tvRingtoneTitle);
        pick("9", "Chime.ogg", R.id.tvNotifySoundTitle);
        back();

        // more: the status bar icon on; the service runs in the foreground
        row("6");
        row("0");
        await("the service in the foreground", SipService::isForeground);
        // media over any network, not only Wi-Fi: a call keeps no Wi-Fi lock up
        ShadowWifiManager wifi = shadowOf((WifiManager) Activities.top().getSystemService(Context.WIFI_SERVICE));
        ClientSingleton.getClassSingleton().lockCPUAwake(false);
        assertEquals(1, wifi.getActiveLockCount());
        ClientSingleton.getClassSingleton().makeWifiOff();
        tap(R.id.wifiOff);
        ClientSingleton.getClassSingleton().lockCPUAwake(false);
        assertEquals(0, wifi.getActiveLockCount());
        ClientSingleton.getClassSingleton().unlockCPU();
        back();

        // door phone: the key its door button sends on a call
        row("7");
        type(R.id.etCommandButton, "5");
        back();
        assertEquals("5", ClientSingleton.getClientConnector().getProperty("command_button"));

        // messages, walkie-talkie: answered automatically only between these times; bob's walkie-talkie call outside them is refused, inside answered
        String chat = "P" + ClientSingleton.getClientConnector().getSessions().get(0).getSessionId();
        row("2");
        hours(2, 3);
        SipPort refused = bob.dial(chat);
        await("the call outside the hours refused", () -> refused.getState() == 7);
        hours(-1, 1);
        SipPort answered = bob.dial(chat);
        await("the call between them answered", () -> answered.getState() == 4);
        answered.dropCall(16);
        await("the call over", () -> ClientSingleton.getClientConnector().getLines().stream().allMatch(l -> l.getState() == 0) && top(SettingsActivity.class));
        back();

        // the pages read the stored settings again
        row("1");
        await("the picked sounds", () -> text(R.id.tvRingtoneTitle).equals("Bell.ogg") && text(R.id.tvNotifySoundTitle).equals("Chime.ogg"));
        back();
        row("0");
        await("the privacy page", () -> Activities.top().getWindow().getDecorView().findViewWithTag("0") instanceof TableRow);
        TableRow status = Activities.top().getWindow().getDecorView().findViewWithTag("0");
        assertEquals("online status shown off", Boolean.FALSE, status.getChildAt(1).getTag());
        shows("Show my online status", "settings-privacy");
        back();
        back();
        menu(R.id.action_settings);
        row("2");
        row("3");
        await("the walkie-talkie page with its hours on", () -> Screen.find(R.id.swBackgroundNight) != null && ((CompoundButton) Screen.find(R.id.swBackgroundNight)).isChecked());

        // the hours switched off are cleared
        ((CompoundButton) Screen.find(R.id.swBackgroundNight)).setChecked(false);
        shadowOf(Activities.top()).clickMenuItem(android.R.id.home);
        await("the messages page again", () -> top(SettingsActivity.class) && Screen.find(R.id.swBackgroundNight) == null);
        back();
        back();
        menu(R.id.action_settings);
        row("2");
        row("3");
        await("the walkie-talkie page with its hours off", () -> Screen.find(R.id.swBackgroundNight) != null && !((CompoundButton) Screen.find(R.id.swBackgroundNight)).isChecked());
    }

    /** On the walkie-talkie page (a row of the messages page), only between now and these hours from now; Up saves. */
    private static void hours(int from, int to) throws Exception {
        row("3");
        await("the walkie-talkie page", () -> Screen.find(R.id.swBackgroundNight) != null);
        ((CompoundButton) Screen.find(R.id.swBackgroundNight)).setChecked(true);
        Calendar now = Calendar.getInstance();
        for (int[] hours : new int[][]{{R.id.timePickerStart, from}, {R.id.timePickerStop, to}}) {
            ((TimePicker) Screen.find(hours[0])).setHour((now.get(Calendar.HOUR_OF_DAY) + 24 + hours[1]) % 24);
            ((TimePicker) Screen.find(hours[0])).setMinute(now.get(Calendar.MINUTE));
        }
        shadowOf(Activities.top()).clickMenuItem(android.R.id.home);
        await("the messages page again", () -> top(SettingsActivity.class) && Screen.find(R.id.swBackgroundNight) == null);
    }

    /** The row opens the system's sound picker, where the sound is tapped; the row shows it. */
    private static void pick(String tag, String sound, int title) throws Exception {
        row(tag);
        row(sound);
        await("the sound picked", () -> text(title).equals(sound));
    }

    private static String text(int id) {
        return Screen.find(id) == null ? "" : ((TextView) Screen.find(id)).getText().toString();
    }

    private static int state(Peer bob, String userId) {
        try {
            return ((Number) ((JSONObject) bob.call("getContact", "userid", userId)).get("state")).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
