package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;

/**
 * Stands in for the phone's camera app (MediaStore.ACTION_IMAGE_CAPTURE), another app on a device:
 * a shutter button (tagged "shutter"); its tap takes a photo, handed back as the small picture in
 * the "data" extra, as a camera app does when it is given no file to write to.
 */
public class Camera extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Button shutter = new Button(this);
        shutter.setText("Shutter");
        shutter.setTag("shutter");
        shutter.setOnClickListener(v -> {
            Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.DKGRAY);
            setResult(RESULT_OK, new Intent().putExtra("data", photo));
            finish();
        });
        setContentView(shutter);
    }
}
