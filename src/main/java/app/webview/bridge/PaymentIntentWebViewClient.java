/*
 * Sends urls with three app-specific scheme prefixes to external apps through VIEW intents, and
 * leaves all other navigation to the default WebViewClient handling.
 */
package app.webview.bridge;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bribelor.game.app.MainActivity;

public class PaymentIntentWebViewClient extends WebViewClient {
    public MainActivity activity;

    public PaymentIntentWebViewClient(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("H5GAME", "webview开始执行,url:" + url);
        // The prefixes are matched as plain string starts, and only the first includes a colon, so
        // the other two also match longer scheme names that begin with them.
        if (url.startsWith("weixin:")
                || url.startsWith("alipay")
                || url.startsWith("mqq")
        ) {
            Log.d("H5GAME", "自定义打开意图");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
                Log.d("H5GAME", "自定义打开意图异常：" + e.getMessage());
                e.printStackTrace();
            }
            // This returns true even when launching failed, so the WebView never tries to load
            // these schemes itself.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

}
