/*
 * Robolectric tests of the in-lobby game view and of both WebView clients. setUp asks the bridge
 * to play a game with a hook URL, after which the game WebView is visible with its own settings,
 * clients and bridge; the tests then drive the clients directly, since the shadow WebView loads no
 * pages.
 */
package com.bribelor.game.app;

import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.webview.bridge.GameChromeClient;
import app.webview.bridge.GameJsBridge;
import app.webview.bridge.GameWebViewClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Lobby.open();
        // Shared start for every test: a game URL and a hook script URL.
        Lobby.bridge(activity).playGame("https://game.example/play?id=9", "https://app.example/hook.js");
        Lobby.idle();
    }

    @Test
    public void playGameShowsGameWithItsHookAndExitGameHidesIt() {
        WebView game = activity.findViewById(R.id.webview_game);
        ShadowWebView shadow = shadowOf(game);
        assertSame(game, activity.gameWebView);
        assertEquals(View.VISIBLE, game.getVisibility());
        assertTrue(activity.loadingGame);
        // The game URL gets an &_t= parameter with a number appended; the regex accepts any
        // number.
        assertTrue(shadow.getLastLoadedUrl().matches("https://game\\.example/play\\?id=9&_t=\\d+"));
        assertTrue(game.getSettings().getJavaScriptEnabled());
        // File URLs in the game view may not read other file or web content.
        assertFalse(game.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(game.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(shadow.getWebChromeClient() instanceof GameChromeClient);
        assertTrue(shadow.getWebViewClient() instanceof GameWebViewClient);

        // Calling onPageFinished by hand triggers the hook injection, which is recorded as the
        // last evaluated script.
        shadow.getWebViewClient().onPageFinished(game, shadow.getLastLoadedUrl());
        String script = shadow.getLastEvaluatedJavascript();
        // JSONObject.quote escapes slashes, so they are unescaped before looking for the quoted
        // hook URL.
        assertTrue(script, script.contains("createElement('script')")
                && script.replace("\\/", "/").contains("\"https://app.example/hook.js\""));

        ((GameJsBridge) shadow.getJavascriptInterface("androidJs")).exitGame();
        // exitGame hides the view and clears loadingGame once main-looper work runs.
        Lobby.idle();
        assertEquals(View.GONE, game.getVisibility());
        assertFalse(activity.loadingGame);
    }

    @Test
    public void walletLinkInGameOpensWalletOrToasts() {
        WebView game = activity.gameWebView;
        WebViewClient client = shadowOf(game).getWebViewClient();
        // The wallet scheme is claimed and opened outside the view; an https link returns false
        // and stays in the game view.
        assertTrue(client.shouldOverrideUrlLoading(game, "weixin://wxpay/bizpayurl?pr=1"));
        assertEquals("weixin://wxpay/bizpayurl?pr=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(game, "https://game.example/next"));

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no activity able to handle it, the link is still claimed and a toast appears
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(game, "weixin://wxpay/bizpayurl?pr=2"));
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lobbyKeepsWebLinksOpensOtherSchemesAndRefusesBadCertificates() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://app.example/lobby/rank.html"));
        // A non-web scheme such as tel: is opened with an outside app.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        boolean[] cancelled = {false};
        // The handler records cancel(); the client must cancel on a certificate error, even with a
        // null SslError.
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
