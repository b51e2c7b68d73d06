/*
 * Stateless ValueCallback that ignores the string it receives; the shared instance saves creating
 * one per call.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class BridgeResultCallback implements ValueCallback<String>
{
    public static final BridgeResultCallback instance = new BridgeResultCallback();

    @Override
    public void onReceiveValue(String value)
    {
    }
}
