/*
 * Plays the incoming-call alert as a ringtone, a repeating vibration, or both, and stops it again.
 * It also offers one-shot notification sounds and vibration. start() reads the app's settings, or
 * the system ringer mode when the "systemnotify" property is set, to choose what to do. It keeps
 * the ringtone, vibrator and ringing flag in static fields, so stop() can end whatever start()
 * began. The background vibration loop polls the ringing flag. start() records the speakerphone
 * state, and stop() puts it back.
 */
package smile.android.api.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;

public class RingotelRingtoneService {
    
    /**
     * Holds the ringtone started by the last playByRingtone call; stop() stops it and clears it.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;
    /**
     * Volatile because the vibration loop reads this on a pool thread while stop() clears it on
     * the caller's thread.
     */
    public static volatile boolean ringing = false;
    /**
     * Captured at the start of start(), before any early return, so stop() always restores the
     * value from the latest start().
     */
    private static boolean speackerOnState = false;


    public static void start() {
        speackerOnState = ClientSingleton.getClassSingleton().isSpeakerphoneOn();
        ClientSingleton.toLog("RingTone", "isSilentMode() =" + isSilentMode() + " isVibrate()=" + isVibrate());
        // For example, with a GSM call present, isSilentMode is true and isVibrate is false, so
        // nothing plays and ringing stays false.
        if ((RingotelRingtoneService.isSilentMode()) && (!RingotelRingtoneService.isVibrate())) {
            return;
        } else {
            // In system mode, RINGER_MODE_VIBRATE makes isSilentMode and isVibrate both true, so
            // only the vibration runs; RINGER_MODE_NORMAL runs sound and vibration.
            ringing = true;
            if (!isSilentMode()) {
                try {
                    playByRingtone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isVibrate()) {
                try {
                    startVibro();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void playByRingtone() throws Exception {
        Uri ringtoneUri = getRingtoneUri();
        ringtone = RingtoneManager.getRingtone(ClientSingleton.getApplicationContext(), ringtoneUri);
        // getRingtone can return null when the URI does not resolve; the alert then goes on
        // without sound.
        if (ringtone == null) return;
        if (!ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    private static void startVibro() throws Exception {
        vibrator = (Vibrator) ClientApplication.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
        ClientSingleton.toLog("RingTone", "startVibro Vibrator=" + vibrator + " ringing=" + ringing);
        if (vibrator == null) return;
        if (!vibrator.hasVibrator())
            return;
        // Runs on a pool thread because the loop blocks. Each pass gives a 500 ms pulse and then
        // sleeps 1000 ms, so the pattern is about 500 ms on and 500 ms off.
        ThreadPoolManager.getInstance().execute(() -> {
            // This is a do-while, so at least one pulse fires. Because ringing is checked only
            // after the sleep, vibration can continue for up to a second after stop().
            do {
                try {
                    vibrator.vibrate(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            } while (ringing);
        });
    }

    public static void stop() {
        try {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before vibrator.cancel() so the loop exits at its next check instead of starting
        // another pulse.
        ringing = false;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {
        }
        ClientSingleton.getClassSingleton().setSpeakerphoneOn(speackerOnState);

    }

    private static boolean isVibrate() {
        // An active GSM call suppresses vibration, just as isSilentMode reports silent for it.
        if(ClientSingleton.isGsmCallPresent) return false;
        // When system notification mode is off, the app's own keyCallVibro setting decides, and
        // the ringer mode is ignored.
        if (!ClientSingleton.getBooleanProperty("systemnotify")) {
            boolean vibro = ClientSettings.getBoolean("keyCallVibro");
            ClientSingleton.toLog("RingTone", "ClientSettings.keyNotifyVibro=" + vibro);
            return vibro;
        } else {
            AudioManager audioManager = (AudioManager) ClientApplication.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
            ClientSingleton.toLog("RingTone", "audioManager.getRingerMode()=" + audioManager.getRingerMode());

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    return false;
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_NORMAL:
                    return true;
            }
        }

        return false;
    }

    private static Uri getRingtoneUri() {
        Uri uri = null;
        String sUri = ClientSettings.getString("keyNotifyRingtone");
        ClientSingleton.toLog("RingTone", "sUri=" + sUri + " ClientSingleton.getBooleanProperty(ServiceManager.SYSTEM_NOTIFY)=" + ClientSingleton.getBooleanProperty("systemnotify"));
        // The stored ringtone is used only when it exists and system mode is off. Otherwise the
        // code falls back in order: the system default setting, then the actual default ringtone,
        // then RingtoneManager's default URI.
        if ((sUri == null) || (ClientSingleton.getBooleanProperty("systemnotify"))) {
            try {
                uri = Settings.System.DEFAULT_RINGTONE_URI;
                ClientSingleton.toLog("RingTone", "DEFAULT_RINGTONE_URI=" + uri);
            } catch (Exception e) {
            }
            if (uri == null) {
                Uri acturi = RingtoneManager.getActualDefaultRingtoneUri(ClientSingleton.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                ClientSingleton.toLog("RingTone", "acturi=" + acturi);
                uri = acturi;
            }
            if (uri == null)uri =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            uri = Uri.parse(sUri);
        }
        ClientSingleton.toLog("RingTone", "uri=" + uri);
        return uri;
    }

    public static boolean isSilentMode() {
        if(ClientSingleton.isGsmCallPresent) return true;
        // Outside system mode, the app never treats the device as silent except during a GSM call.
        if (!ClientSingleton.getBooleanProperty("systemnotify")) return false;

        AudioManager audioManager = (AudioManager) ClientApplication.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                return false;
        }
        return false;
    }

    /**
     * Plays a one-off notification sound, but only in normal ringer mode. The Ringtone object is
     * local, so stop() cannot end it.
     */
    public static void singleTone(Uri singleTone) {
        AudioManager audioManager = (AudioManager) ClientApplication.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        // Thrown only to print the call site with a stack trace
        try {
            throw new Exception("singleTone=" + singleTone + " audioManager.getRingerMode()=" + audioManager.getRingerMode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return;
            case AudioManager.RINGER_MODE_NORMAL:
                try {
                    // A null argument falls back to the default notification sound.
                    if (singleTone == null) singleTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone Tone = RingtoneManager.getRingtone(ClientApplication.getClassSingleton().getApplicationContext(), singleTone);
                    // Playing on the notification stream ties the volume to the notification level
                    // rather than the ringer level.
                    Tone.setStreamType(android.media.AudioManager.STREAM_NOTIFICATION);
                    Tone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
        }
    }

    public static void singleVibro() {
        ThreadPoolManager.getInstance().execute(() -> {
                Vibrator v = (Vibrator) ClientApplication.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
                if (v == null) return;
                if (!v.hasVibrator())
                    return;
                try {
                    // The loop breaks after the second pass (i = 0, then i = 1). This gives two
                    // 300 ms pulses, each followed by a 500 ms sleep.
                    for (int i = 0; ; i++) {
                        v.vibrate(300);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                        if (i >= 1)
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after the loop and after any caught exception, so the vibrator is
                // cancelled once the two pulses are done.
                v.cancel();
        });

    }
}
