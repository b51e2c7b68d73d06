/*
 * Opens a downloaded apk in the system package installer through a FileProvider content URI.
 */
package app.webview.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {
    public static final String TAG = "ApkUtils";

    /**
     * Hands a downloaded apk to the system installer.
     */
    public static void installApk(Activity activity, File file) {
        // The authority is the package name plus ".fileprovider" and must match the app's declared
        // FileProvider; a file outside its configured paths makes getUriForFile throw
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
