/*
 * Stateless ValueCallback that drops its received string; callers reuse the single shared instance
 * instead of allocating.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class GameStateCallback implements ValueCallback<String>
{
    public static final GameStateCallback instance = new GameStateCallback();

    @Override
    public void onReceiveValue(String value)
    {
    }
}
