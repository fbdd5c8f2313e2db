package host;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

/**
 * Stands in for the system's sound picker (RingtoneManager.ACTION_RINGTONE_PICKER), another app on
 * a device: the phone's sounds of the type asked for, one a row tagged with its title; the one
 * tapped goes back as EXTRA_RINGTONE_PICKED_URI.
 */
public class SoundPicker extends Activity {

    /** The phone's sounds by type, the system's default first (HostApplication sets it). */
    static final Map<Integer, String[]> SOUNDS = Map.of(
            RingtoneManager.TYPE_RINGTONE, new String[]{"/system/media/audio/ringtones/Ring.ogg", "/system/media/audio/ringtones/Bell.ogg"},
            RingtoneManager.TYPE_NOTIFICATION, new String[]{"/system/media/audio/notifications/Note.ogg", "/system/media/audio/notifications/Chime.ogg"});

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String path : SOUNDS.get(getIntent().getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE))) {
            Uri sound = Uri.fromFile(new File(path));
            TextView row = new TextView(this);
            row.setText(sound.getLastPathSegment());
            row.setTag(sound.getLastPathSegment());
            row.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
                finish();
            });
            list.addView(row);
        }
        setContentView(list);
    }
}
