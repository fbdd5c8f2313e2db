package smile.android.api.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;

/**
 * Base of the app's screens: checks the runtime permissions a call needs and asks for the missing
 * ones under one request code; a granted request is handed to the PermissionExtRequestCallback.
 */
public class PermissionRequestActivity extends AppCompatActivity {

    public static final int PERMISSION_REQUEST_CODE = 10198;

    private PermissionExtRequestCallback permissionExtRequestCallback;

    public void setPermissionExtRequestCallback(PermissionExtRequestCallback callback) {
        this.permissionExtRequestCallback = callback;
    }

    /**
     * True when all are granted; otherwise the missing ones are requested and false returned.
     */
    private boolean checkPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty())
            return true;
        ClientSingleton.toLog(getClass().getSimpleName(), "requestPermissions " + missing);
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        return false;
    }

    /**
     * A video call with the contact needs the camera and the microphone.
     */
    public boolean checkVideoPermission(ContactInfo contactInfo) {
        return checkPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public boolean checkAudioRecordPermission(ContactInfo contactInfo) {
        return checkPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A call over the mobile network to a number picked from the phone book.
     */
    public boolean checkMobileCallPermission() {
        return checkPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionExtRequestCallback == null)
            return;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        List<String> granted = Arrays.asList(permissions);
        if (granted.contains(Manifest.permission.CALL_PHONE))
            permissionExtRequestCallback.makeExternalCall();
        else if (granted.contains(Manifest.permission.WRITE_CONTACTS))
            permissionExtRequestCallback.addExternalContact();
        else if (granted.contains(Manifest.permission.READ_CONTACTS))
            permissionExtRequestCallback.loadContactBook();
    }
}
