/*
 * Gives tests a started MainActivity with the "firstRun" flag in the "share" preferences cleared,
 * the JavaScript interface it registered as "androidJs", and a way to drain the main looper.
 */
package com.bribelor.game.app;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.webview.bridge.GameJsBridge;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a start after the agreement was accepted, and its androidJs bridge. */
final class Lobby {
    static MainActivity open() {
        // commit() writes synchronously, so the flag is stored before setup() runs the activity's
        // lifecycle.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE)
                .edit().putBoolean("firstRun", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static GameJsBridge bridge(MainActivity activity) {
        // The cast assumes the object registered under "androidJs" is a GameJsBridge.
        return (GameJsBridge) shadowOf(activity.webView).getJavascriptInterface("androidJs");
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, letting work the activity posted
        // finish before a test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
