/*
 * Launches MainActivity with a fresh preference store, then prints either the open dialog's texts
 * or the URL the WebView last loaded.
 */
package com.bribelor.game.app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches MainActivity under Robolectric as the launcher would, and prints what
 * the screen then shows. Not one of the tests that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // No preferences are written first, unlike Lobby.open, so the activity sees the state of a
        // first launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.bribelor.game.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is still showing; a dismissed one falls through to the lobby
        // branch.
        if (dialog != null && dialog.isShowing()) {
            // Prints in the order title, message, cancel button and ok button; each id must
            // resolve to a TextView in the dialog, or the cast or getText fails.
            for (int id : new int[]{R.id.title, R.id.alert_message, R.id.btn_cancel, R.id.btn_ok}) {
                System.out.println(((TextView) dialog.findViewById(id)).getText());
            }
        } else {
            // Prints "lobby: null" if the WebView has loaded nothing.
            System.out.println("lobby: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
    }
}
