/*
 * Dialog fragment asking the user to grant storage access for game downloads; its positive button
 * runs the callback, while the negative button only dismisses.
 */
package app.webview.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StorageJumpPermissionDialog extends DialogFragment {
    /**
     * Must be set before the positive button is clicked, since onClick calls it without a null
     * check.
     */
    public PermissionCallback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on getActivity(), so the fragment must be attached when the dialog is created.
        return new AlertDialog.Builder(getActivity())
                .setMessage("下载游戏需要存储权限，请允许访问存储")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
