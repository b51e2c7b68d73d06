/*
 * Clickable text span that recolours its text and, when tapped, asks the system to view its URL
 * with whatever app handles that scheme.
 */
package app.webview.bridge;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text, drawn in its colour, that opens its url.
 */
public class LinkSpan extends ClickableSpan {
    public final String url;
    public final int color;

    public LinkSpan(String url, int color) {
        this.url = url;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        // The intent is started from the tapped view's own context, so the span keeps no Context
        // of its own.
        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // ClickableSpan's own updateDrawState sets the link colour and underline; setting the
        // colour afterwards replaces only the colour, so the underline stays.
        super.updateDrawState(ds);
        ds.setColor(color);
    }
}
