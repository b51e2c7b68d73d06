/*
 * Client for the game WebView that keeps its parent's link handling and, after each page finishes
 * loading, injects a script tag whose source is the hook URL given at construction. The same
 * hookUrl is used for every page, so later pages inside the game view also get the hook.
 */
package app.webview.bridge;

import android.webkit.WebView;

import com.bribelor.game.app.MainActivity;

import org.json.JSONObject;

import app.webview.GameStateCallback;

/**
 * The game view's client: opens wallet links, and adds the lobby's hook script to each loaded game page.
 */
public class GameWebViewClient extends PaymentIntentWebViewClient {
    /**
     * Fixed for this client's lifetime; a different hook needs a new client set on the view.
     */
    public final String hookUrl;

    public GameWebViewClient(MainActivity activity, String hookUrl) {
        super(activity);
        this.hookUrl = hookUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        String script = "javascript:(function(){var s=document.createElement('script');s.src="
                + JSONObject.quote(hookUrl) + ";document.body.appendChild(s);})()";
        // The script appends to document.body, so it needs a page with a body; the evaluation
        // result goes to the shared GameStateCallback.instance.
        view.evaluateJavascript(script, GameStateCallback.instance);
    }
}
