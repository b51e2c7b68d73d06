/*
 * Main-thread task that hides the game WebView, restores the translucent status bar flag and
 * clears activity.loadingGame, which undoes what LoadGameTask sets.
 */
package app.webview.bridge;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bribelor.game.app.MainActivity;

public final class HideWebViewTask implements Runnable {
    public final GameJsBridge bridge;

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        WebView gameWebView = activity.gameWebView;
        // Before any game has been loaded, gameWebView is null and nothing changes.
        if (gameWebView != null) {
            gameWebView.setVisibility(View.GONE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.loadingGame = false;
        }
    }

    public HideWebViewTask(GameJsBridge bridge) {
        this.bridge = bridge;
    }
}
