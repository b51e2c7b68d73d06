/*
 * Stateless ValueCallback whose result is ignored; the shared instance lets every caller pass the
 * same object.
 */
package app.webview;

import android.webkit.ValueCallback;

public final class StringResultCallback implements ValueCallback<String>
{
    public static final StringResultCallback instance = new StringResultCallback();

    @Override
    public void onReceiveValue(String value)
    {
    }
}
