/*
 * Single action run when the user confirms StorageJumpPermissionDialog's positive button.
 */
package app.webview.permission;

/**
 * What a permission dialog's confirm button leads to.
 */
public abstract class PermissionCallback {
    public abstract void onConfirm();
}
