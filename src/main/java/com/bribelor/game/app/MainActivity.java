/*
 * Main screen that hosts the lobby WebView and the state shared by download and bridge code.
 * onCreate opens the download store, picks the download directory and registers a receiver that
 * keeps downloadTasks in step with DownloadTask broadcasts and asks the lobby page to refresh.
 * Only after the user agreement has been accepted, now or on an earlier run, does
 * onAgreementAccepted wire the JavaScript bridge and load the lobby. Because downloadManager is
 * static, the store from the latest onCreate is the one all download threads use.
 */
package com.bribelor.game.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.webview.BridgeResultCallback;
import app.webview.bridge.AgreementDialog;
import app.webview.bridge.ExternalLinkWebViewClient;
import app.webview.bridge.GameJsBridge;
import app.webview.download.DownloadTask;
import app.webview.download.db.ThreadDao;
import app.webview.permission.PermissionHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {
    public static final String LOBBY_URL = "https://app.example/lobby/index.html";

    /**
     * Null until the first onCreate; DownloadTask threads read it directly, so downloads must
     * start after that.
     */
    public static ThreadDao downloadManager;

    public WebView webView;
    public WebView gameWebView;
    public boolean loadingGame = false;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public String downloadDir;
    public String installPackage;
    public int installStatus = 0;
    /** url to the package that the page last asked about with it */
    public Map<String, String> installPackages = Collections.synchronizedMap(new HashMap<>());
    public String logTag = "H5GAME";
    /** url to percent of the downloads that run; the bridge reads it from the page's thread */
    public Map<String, Integer> downloadTasks = new ConcurrentHashMap<>();
    public PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        downloadManager = new ThreadDao(getApplicationContext());
        // The trailing separator lets callers append a bare file name, as in downloadDir +
        // "game.apk".
        downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
        permissionHelper = new PermissionHelper(this);
        // DownloadTask tells of progress and of its end: -1 when the download ends or stops
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                int percent = intent.getIntExtra("percent", -1);
                // A missing extra also reads as -1, so it too removes the entry.
                if (percent < 0) {
                    downloadTasks.remove(url);
                } else {
                    downloadTasks.put(url, percent);
                }
                // The receiver runs on the main thread, where evaluateJavascript must be called;
                // the page's refreshAppInfo then queries the bridge again.
                webView.evaluateJavascript("javascript:refreshAppInfo()", BridgeResultCallback.instance);
            }
        }, new IntentFilter(DownloadTask.ACTION_PROGRESS), ContextCompat.RECEIVER_NOT_EXPORTED);

        // firstRun defaults to true, so on a fresh install the lobby stays unloaded until the
        // dialog is accepted.
        if (getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("firstRun", true)) {
            new AgreementDialog(this).show();
        } else {
            onAgreementAccepted();
        }
    }

    public void onAgreementAccepted() {
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled before the page loads, and the bridge is added before loadUrl so
        // the lobby page sees it as androidJs.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new GameJsBridge(this), "androidJs");
        webView.setWebViewClient(new ExternalLinkWebViewClient(this));
        webView.loadUrl(LOBBY_URL);
    }

    /**
     * Treats null and "" alike.
     */
    public boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
