/*
 * Asks for the external-storage write permission at runtime on the activity it was built with.
 */
package app.webview.permission;

import android.Manifest;
import android.app.Activity;

public class PermissionHelper {
    public static final int REQUEST_STORAGE = 1;

    public final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestStoragePermission() {
        // The answer arrives in the activity's onRequestPermissionsResult with request code
        // REQUEST_STORAGE, which is 1.
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }
}
