package app.webview;

import android.webkit.ValueCallback;

import com.bribelor.game.app.MainActivity;

import app.webview.download.db.ThreadDao;

public final class BridgeResultCallback implements ValueCallback<java.lang.String>
{
    public static final BridgeResultCallback instance = new BridgeResultCallback();

    @Override
    public void onReceiveValue(String value)
    {
        ThreadDao downloadManager = MainActivity.downloadManager;
    }
}
