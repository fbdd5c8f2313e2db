/*
 * Shows a contact's avatar full-screen in a zoomable image view and lets the user share it or save
 * it to the gallery. onCreate finds the contact from the intent's contact ID, fetches the avatar
 * file through the client connector and decodes it into the bitmap field, which is then posted to
 * the view. The app bar hides one second after start and reappears for ten seconds on a tap.
 * Saving first checks the write-storage permission; when it is granted, the file is decoded again
 * on a pool thread and inserted into MediaStore, and the activity finishes 200 ms later.
 */
package smile.android.api.util.images.imageview;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.images.zoom.ImageViewTouch;
import smile.android.api.util.images.zoom.ImageViewTouchBase;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;

/**
 * Acts as its own click listener and single-tap listener, so both kinds of tap on the image lead
 * to the same show-then-hide handling of the app bar.
 */
public class AvatarViewActivity extends AppCompatActivity implements View.OnClickListener,
        ImageViewTouch.OnImageViewTouchSingleTapListener {
    private ImageViewTouch imgview;
    /**
     * Read from the intent in onCreate; when true, onResume sets FLAG_SECURE on every resume.
     */
    private boolean isScreenshotPrevent; // prevent screenshots
    /**
     * Created with the activity on the UI thread, so its delayed runnables for hiding the app bar
     * and finishing run there too.
     */
    private Handler mHandler = new Handler();
    private AppBarLayout appBarLayout;
    private ContactInfo contactInfo;
    /**
     * Avatar file from the client connector, used by display, share and save; stays null if
     * getAvatar throws.
     */
    private File file = null;
    /**
     * Decoded avatar shown in imgview; recycled in onDestroy, and on the save action when write
     * permission is already granted.
     */
    private Bitmap bitmap;
    /**
     * Built lazily by startReceiveFile and cleared by closeWaitDialog, so null means no dialog
     * exists.
     */
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_image_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String name = getIntent().getStringExtra("name");
        isScreenshotPrevent = getIntent().getBooleanExtra("isScreenshotPrevent", false);

        String contactID = getIntent().getStringExtra(IntentConstants.KEY_CONTACT_ID);
        // When no contact matches the ID, the activity finishes with RESULT_CANCELED and none of
        // the view fields below are assigned.
        contactInfo = ClientSingleton.getClientConnector().getContact(contactID);
        if (contactInfo == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText(name);
            imgview = findViewById(R.id.ivViewer);
            imgview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
            imgview.setOnClickListener(this);
            // A failure while fetching the avatar is only printed, which leaves the viewer empty
            // while the toolbar still works.
            try {
                file = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                convertToBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }

            appBarLayout = findViewById(R.id.appBar);
            // Hides the app bar one second after start; a tap on the image brings it back.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLayoutVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Can be called when no dialog exists; nulling the field lets startReceiveFile build a fresh
     * one next time.
     */
    private void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void convertToBitmap() {
        try {
            Log.e(getClass().getSimpleName(), "LoadBroadcastReceiver convertToBitmap file=" + file);
            // If decoding yields null, the size logging below throws, and the catch swallows it,
            // so no image is set.
            bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1);
            ClientSingleton.toLog(getClass().getSimpleName(), "file.toString()= " + file.getAbsolutePath()
                    + " bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
            // Posted to the view's queue, so the listener, display type and bitmap are applied on
            // the UI thread after the current message, here after onCreate returns.
            imgview.post(() -> {
                imgview.setSingleTapListener(AvatarViewActivity.this);
                imgview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
                imgview.setImageBitmap(bitmap);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startReceiveFile() {
        // Reuses an existing dialog and only resets its message before showing it again.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
            waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        }
        waitDialog.setMessage(getString(R.string.wait_loadfile));
        waitDialog.show();
    }

    /**
     * Strips a trailing .jpg from the lowercased name and keeps the result only if
     * FileUtils.isImage accepts it; otherwise it returns the input unchanged. For example,
     * "Photo.PNG.jpg" becomes "photo.png" when isImage accepts that name.
     */
    private String getOriginalFileName(String filename) {
        String name = filename.toLowerCase();
        if (name.endsWith(".jpg")) {
            name = name.substring(0, name.lastIndexOf(".jpg"));
        }
        if (FileUtils.isImage(name) == null) {
            name = filename;
        }
        return name;
    }

    private void setLayoutVisibility(int visibility) {
        appBarLayout.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the secure flag and the disabled drawing caches are in
        // place each time the activity resumes.
        if (isScreenshotPrevent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            getWindow().getDecorView().getRootView().setDrawingCacheEnabled(false);
            getWindow().getDecorView().setDrawingCacheEnabled(false);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the paths where the contact was missing or decoding failed.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.action_share) {
            // Shares the avatar file, with the contact's toString as the accompanying text.
            ClientSingleton.getClassSingleton().shareIntentSpecificApps(file, contactInfo.toString());
        } else if (id == R.id.action_save) {
            // The save path decodes the file again and finishes the activity shortly after, so the
            // displayed bitmap is recycled here when the permission is already held.
            if (bitmap != null && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                bitmap.recycle();
            }
            checkWriteExternalPermission();
        }

        // Every item, handled or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.avatar_viewer_menu, menu);
        MenuItem mi = menu.findItem(R.id.action_share);
        // The share icon is rendered from an SVG raw resource through the image cache, which
        // replaces whatever icon the menu XML gives.
        Bitmap icon = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.menu_share);
        mi.setIcon(new BitmapDrawable(getResources(), icon));

        return true;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivViewer) {
            // A hide is scheduled only when the bar is hidden, so taps while it is shown add no
            // extra timers; it hides again ten seconds later.
            if (appBarLayout.getVisibility() != View.VISIBLE) {
                setLayoutVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLayoutVisibility(View.GONE);
                    }
                }, 10000);
            }
        }
    }

    @Override
    public void onSingleTapConfirmed() {
        // Same show-for-ten-seconds behaviour as onClick, reached through the zoom view's
        // single-tap callback.
        if (appBarLayout.getVisibility() != View.VISIBLE) {
            setLayoutVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLayoutVisibility(View.GONE);
                }
            }, 10000);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when no such resource exists, which leaves the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back and the Up button both report RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Lets onRequestPermissionsResult recognise the request made by checkWriteExternalPermission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    private AlertDialog permissionAlert;

    public void checkWriteExternalPermission() {

        //проверка разрешений
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns without saving; the result callback only turns
            // on external file saving and does not start the save.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        } else { //если получено Write External Storage - сохраненяем фото в галерею
            // Decoding and insertion run on a pool thread, and any exception is swallowed, so a
            // failed save gives no feedback.
            ThreadPoolManager.getInstance().execute(() -> {try {
                Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
                MediaStore.Images.Media.insertImage(getContentResolver(),
                        saved, "Mobile One", contactInfo.toString());
            } catch (Exception e) {
            }});
            // Finishes 200 ms after queueing the save without waiting for it, so the pool task may
            // still be running when the activity closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, 200);
        }
    }
    //метод вызывается после отображения диалога

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //парсим список запрашиваемых разрешений и их статус
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // Each requested permission overwrites the GRANTED default with its real result; a
        // cancelled request arrives with empty arrays and keeps the default, and the
        // grantResults.length check below rejects that case.
        for (int i = 0; i < permissions.length; i++)//проходим по массиву запрошенных разрешений
            perms.put(permissions[i], grantResults[i]);
        Log.e("Permissions : ", "perms=" + perms);
        //если есть RequestCode ранее отправленный и разрешение дано - включаем сохранение файлов во внешнее хранилище
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 &&
                perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null &&
                perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Turns on saving to external storage through FileUtils with a fixed directory
                // string; failures are only printed.
                FileUtils.setSaveFileOnExternalStore(true, "nullsmile.vendor.m1.documents");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
