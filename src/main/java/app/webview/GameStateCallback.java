package app.webview;

import android.webkit.ValueCallback;

import com.bribelor.game.app.MainActivity;

import app.webview.download.db.ThreadDao;

public final class GameStateCallback implements ValueCallback<String>
{
    public static final GameStateCallback instance = new GameStateCallback();

    @Override
    public void onReceiveValue(String value)
    {
        ThreadDao downloadManager = MainActivity.downloadManager;
    }
}
