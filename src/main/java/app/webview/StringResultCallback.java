package app.webview;

import android.webkit.ValueCallback;

import com.bribelor.game.app.MainActivity;

import app.webview.download.db.ThreadDao;

public final class StringResultCallback implements ValueCallback<java.lang.String>
{
    public static final StringResultCallback instance = new StringResultCallback();

    @Override
    public void onReceiveValue(String value)
    {
        ThreadDao downloadManager = MainActivity.downloadManager;
    }
}
