/*
 * Shows the game WebView and loads a game page on the main thread, configuring that WebView only
 * the first time it is needed. The activity holds the shared state: gameWebView is created here
 * once and reused afterwards. loadingGame is set true here and cleared by HideWebViewTask, which
 * also restores the status bar flag this task removes.
 */
package app.webview.bridge;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bribelor.game.app.MainActivity;
import com.bribelor.game.app.R;

public final class LoadGameTask implements Runnable {
    public final GameJsBridge bridge;
    public final String gameUrl;
    public final String hookUrl;

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        // Setup runs once per activity, so later calls go straight to showing and loading.
        if (activity.gameWebView == null) {
            activity.gameWebView = activity.findViewById(R.id.webview_game);
            WebSettings settings = activity.gameWebView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // A new bridge is exposed to game pages under the name androidJs, giving them the same
            // methods as the main page.
            activity.gameWebView.addJavascriptInterface(new GameJsBridge(activity), "androidJs");
            activity.gameWebView.setDrawingCacheEnabled(true);
            activity.gameWebView.setWebChromeClient(new GameChromeClient(activity, activity));
            //取消滑动事件闪烁
            activity.gameWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Remote debugging of WebView contents is switched on only when the app is built as
            // debuggable.
            if (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        activity.gameWebView.setVisibility(View.VISIBLE);

        // The client is replaced on every load so that it carries this call's hookUrl.
        activity.gameWebView.setWebViewClient(new GameWebViewClient(activity, hookUrl));

        // The timestamp makes each load a new url, so cached copies are not reused. The &
        // separator expects gameUrl to already have a query: play?id=7 becomes play?id=7&_t=12345.
        activity.gameWebView.loadUrl(gameUrl + "&_t=" + System.currentTimeMillis());
        // The translucent status flag is cleared while a game is shown, and HideWebViewTask adds
        // it back.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.loadingGame = true;
    }

    public LoadGameTask(GameJsBridge bridge, String gameUrl, String hookUrl) {
        this.bridge = bridge;
        this.gameUrl = gameUrl;
        this.hookUrl = hookUrl;
    }
}
