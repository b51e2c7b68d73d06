/*
 * Robolectric tests of the first-run agreement flow: the dialog on first start, the lobby setup
 * after accepting, the skipped dialog on the next start, and the two links inside the message.
 * Each test builds a fresh activity through setup(), which runs onCreate and the rest of the start
 * lifecycle; preferences start empty, so firstRun reads true.
 */
package com.bribelor.game.app;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.webview.bridge.ExternalLinkWebViewClient;
import app.webview.bridge.GameJsBridge;
import app.webview.bridge.LinkSpan;

import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Reads the visible text of a TextView in the dialog by view id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Checks the state onAgreementAccepted leaves: lobby URL loaded, bridge under "androidJs",
     * external-link client set and JavaScript on.
     */
    private static void assertLobby(MainActivity activity) {
        ShadowWebView lobby = shadowOf(activity.webView);
        assertEquals(MainActivity.LOBBY_URL, lobby.getLastLoadedUrl());
        assertTrue(lobby.getJavascriptInterface("androidJs") instanceof GameJsBridge);
        assertTrue(lobby.getWebViewClient() instanceof ExternalLinkWebViewClient);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void firstStartShowsAgreementDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议和隐私政策", text(dialog, R.id.title));
        assertTrue(text(dialog, R.id.alert_message).contains("你可阅读《用户协议》和《隐私政策》了解详细信息"));
        assertEquals("同意并接受", text(dialog, R.id.btn_ok));
        assertEquals("暂不同意", text(dialog, R.id.btn_cancel));
        // No URL is loaded while the dialog waits for an answer.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void acceptOpensLobbyAndNextStartSkipsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Accepting must close the dialog, store firstRun as false and set up the lobby.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        assertLobby(activity);

        // A second activity in the same test shares the stored preference, so it goes straight to
        // the lobby; the latest dialog is still the first one, showing no new dialog appeared.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertLobby(next);
    }

    @Test
    public void eachLinkOpensItsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message);
        Spanned text = (Spanned) message.getText();
        LinkSpan[] spans = text.getSpans(0, text.length(), LinkSpan.class);
        // getSpans gives no guaranteed order, so sorting by start position lines the spans up with
        // the links table.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        String[][] links = {{"《用户协议》", "https://app.example/static/agreement/user.html"},
                {"《隐私政策》", "https://app.example/static/agreement/privacy.html"}};
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(links[i][0], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            // The message view's context is the activity, so the started intent is recorded on the
            // activity's shadow.
            spans[i].onClick(message);
            assertEquals(links[i][1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }
}
