/*
 * Permission callback tied to the main activity: when the user confirms, it asks the activity's
 * permission helper to request storage permission.
 */
package app.webview;

import com.bribelor.game.app.MainActivity;

import app.webview.permission.PermissionCallback;

public class ActivityContext extends PermissionCallback {
    public final MainActivity activity;

    public ActivityContext(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.permissionHelper.requestStoragePermission();
    }
}
