/*
 * Chrome client for the game WebView; it overrides nothing, so WebChromeClient's own handling of
 * page dialogs and other chrome events applies unchanged.
 */
package app.webview.bridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * The game view's chrome client: with one set, the WebView shows the game's alert and confirm dialogs.
 */
public class GameChromeClient extends WebChromeClient {
    public GameChromeClient(Context context, Activity activity) {
    }
}
