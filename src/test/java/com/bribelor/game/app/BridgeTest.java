/*
 * Robolectric tests of GameJsBridge's page-facing calls on an opened lobby: loading URLs, opening
 * other apps, copying text, reporting install status and the branches of startDownload. Package
 * state is faked through ShadowPackageManager, and a downloaded apk is faked by writing a small
 * file into the download directory. Calls that act on the UI are followed by Lobby.idle() before
 * their effects are checked, while getAppInstallInfo and copyString are asserted straight away.
 */
package com.bribelor.game.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.webview.bridge.GameJsBridge;
import app.webview.download.model.ThreadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String GAME = "com.example.game";
    private static final String URL = "https://dl.example/games/game.apk";

    private MainActivity activity;
    private GameJsBridge bridge;

    @Before
    public void setUp() {
        activity = Lobby.open();
        bridge = Lobby.bridge(activity);
    }

    /**
     * Writes a three-byte game.apk into the download directory; the status checks below treat it
     * as URL's downloaded file.
     */
    private File writeApk() throws IOException {
        File file = new File(activity.downloadDir + "game.apk");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Registers GAME with the package manager; with launchable, also gives it an activity matching
     * MAIN and LAUNCHER so a launch intent for the package resolves.
     */
    private void install(boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(GAME, GAME + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void openUrlLoadsInLobby() {
        bridge.openUrl("https://app.example/lobby/hall.html");
        Lobby.idle();
        assertEquals("https://app.example/lobby/hall.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void startIntentOpensAppOrToasts() {
        bridge.startIntent("mqq://im/chat");
        Lobby.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mqq://im/chat", intent.getDataString());

        // From here Robolectric throws ActivityNotFoundException for intents no registered
        // activity handles, so the same call now ends in the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.startIntent("mqq://im/chat");
        Lobby.idle();
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyStringPutsTextOnClipboard() {
        bridge.copyString("ROOM-42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("ROOM-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Adds conditions one at a time without clearing earlier ones, showing which wins: the stored
     * block (4) over the running percent (3) still in downloadTasks, the apk file (2) over both,
     * and installation (1) over the file.
     */
    @Test
    public void installInfoTellsEachStatus() throws IOException {
        assertEquals("{\"status\": 0, \"data\": \"\"}", bridge.getAppInstallInfo(GAME, URL));
        activity.downloadTasks.put(URL, 7);
        assertEquals("{\"status\": 3, \"data\": \"7\"}", bridge.getAppInstallInfo(GAME, URL));
        MainActivity.downloadManager.insertThread(new ThreadInfo(0, URL, 0, 200, 50));
        // 50 of 200 bytes stored gives 50 * 100 / 200 = 25 percent.
        assertEquals("{\"status\": 4, \"data\": \"25\"}", bridge.getAppInstallInfo(GAME, URL));
        MainActivity.downloadManager.deleteThread(URL);
        File apk = writeApk();
        assertEquals("{\"status\": 2, \"data\": \"\"}", bridge.getAppInstallInfo(GAME, URL));
        install(false);
        assertEquals("{\"status\": 1, \"data\": \"\"}", bridge.getAppInstallInfo(GAME, URL));
        // Once the package counts as installed, the status check has deleted the leftover apk.
        assertFalse(apk.exists());
    }

    @Test
    public void startDownloadWithoutUrlToasts() {
        bridge.startDownload("");
        Lobby.idle();
        assertEquals("下载链接不能为空，请联系客服", ShadowToast.getTextOfLatestToast());
        // An empty url starts no service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void startDownloadLaunchesInstalledApp() {
        install(true);
        // These status calls record url-to-package pairs; startDownload(URL) must pick GAME by url
        // rather than the latest pair, which is the other one.
        bridge.getAppInstallInfo(GAME, URL);
        bridge.getAppInstallInfo("com.example.other", "https://dl.example/games/other.apk");
        bridge.startDownload(URL);
        Lobby.idle();
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void startDownloadOfUnlaunchableAppToastsAndRefreshes() {
        install(false);
        bridge.getAppInstallInfo(GAME, URL);
        bridge.startDownload(URL);
        Lobby.idle();
        // An installed package without a launcher activity is reported as not installed, and the
        // page is told to refresh its app info.
        assertEquals("app未安装，请下载后重新安装", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:refreshAppInfo()", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startDownloadInstallsDownloadedApk() throws IOException {
        // With the apk present, startDownload installs instead of downloading; the asserts below
        // match ApkUtils.installApk's intent.
        writeApk();
        bridge.getAppInstallInfo(GAME, URL);
        bridge.startDownload(URL);
        Lobby.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", uri.getScheme());
        assertEquals("com.bribelor.game.app.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/game.apk"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void startDownloadWithoutPermissionAsksForIt() {
        // Permission is not granted here, so no service starts and the tagged dialog appears
        // instead.
        bridge.startDownload(URL);
        Lobby.idle();
        assertNull(shadowOf(activity).getNextStartedService());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("StorageJumpPermission");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Lobby.idle();
        // Confirming the dialog ends in the storage permission request.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
