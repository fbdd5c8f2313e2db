package host;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Stands in for the system's file and picture picker (Intent.ACTION_GET_CONTENT, ACTION_PICK for
 * images), another app on a device: the files on the phone's storage of the type asked for, one a
 * row tagged with its name; the one tapped goes back as the result's data.
 */
public class ContentPicker extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files.map(Path::toFile).filter(File::isFile).forEach(file -> {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (!ClipDescription.compareMimeTypes(type == null ? "application/octet-stream" : type, getIntent().getType()))
                    return;
                TextView row = new TextView(this);
                row.setText(file.getName());
                row.setTag(file.getName());
                row.setOnClickListener(v -> {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                });
                list.addView(row);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        setContentView(list);
    }
}
