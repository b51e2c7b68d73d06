/*
 * Keeps http and https navigation inside the WebView and hands every other scheme to the system as
 * a VIEW intent. It also logs each finished page and cancels loads that hit SSL errors.
 */
package app.webview.bridge;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bribelor.game.app.MainActivity;

public class ExternalLinkWebViewClient extends WebViewClient {
    public MainActivity activity;

    public ExternalLinkWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) return false;
        try {
            // Web links return false so the WebView loads them itself, while a url such as tel:123
            // goes on to the intent below.
            if (url.startsWith("http://") || url.startsWith("https://")) return false;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Non-web urls are consumed even when no app can open them, so the WebView never tries
            // to load them itself.
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("onPageFinished", "new version , url : " + url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (handler != null) {
            // refuse pages whose certificate does not validate
            handler.cancel();
        }
    }
}
