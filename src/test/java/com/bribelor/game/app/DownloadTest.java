/*
 * Robolectric tests that run real downloads through GameJsBridge and DownloadService against a
 * local HTTP server. The server serves a fixed random body and can hold a ranged answer at the
 * halfway point, which keeps a download running long enough to be checked, stopped and resumed.
 * Progress is observed three ways: the stored blocks in MainActivity.downloadManager, the
 * activity's downloadTasks map, and a second receiver collecting every broadcast percent. Services
 * are built by hand from the intents the bridge starts, and each onStartCommand is driven
 * explicitly.
 */
package com.bribelor.game.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bribelor.game.app.download.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.webview.bridge.GameJsBridge;
import app.webview.download.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Seeding Random with 7 gives the same 64 KiB body on every run, so the downloaded file can be
     * compared byte for byte; HALF is 32768.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    private static final int HALF = BODY.length / 2;

    static {
        new Random(7).nextBytes(BODY);
    }

    /**
     * Synchronized because the server's handler threads append to it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the receiver on the main looper, which Robolectric runs on the test thread, so a
     * plain list is enough.
     */
    private final List<Integer> told = new ArrayList<>();
    /**
     * Opened once to let held answers finish; tearDown also opens it so no handler thread is left
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean holdAtHalf;
    private HttpServer server;
    private MainActivity activity;
    private GameJsBridge bridge;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a second request be served while a first one is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        activity = Lobby.open();
        bridge = Lobby.bridge(activity);
        // Granted so startDownload goes on to start DownloadService instead of asking for
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getIntExtra("percent", 0));
            }
        }, new IntentFilter(DownloadTask.ACTION_PROGRESS), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Serves BODY at /game.apk, honouring Range; with holdAtHalf, each ranged answer from 0 waits at HALF for release. */
    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestURI().getPath() + " " + range);
        if (!exchange.getRequestURI().getPath().equals("/game.apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // "bytes=" is six characters, so "bytes=32768-65535" gives from 32768; a missing header
        // means from 0. The requested end is ignored and the rest of BODY is always sent.
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
        // 206 answers a ranged request, 200 a plain one; the declared length is what remains of
        // BODY after from.
        exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only a ranged request from byte 0 is held: the first half is flushed so the client
            // can store HALF and report 50 percent, then the handler waits for release, 10 seconds
            // at most, and sends the rest.
            if (range != null && from == 0 && holdAtHalf) {
                out.write(BODY, 0, HALF);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                from = HALF;
            }
            out.write(BODY, from, BODY.length - from);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs pending main-looper work, then takes the service intent the bridge started and checks
     * its action.
     */
    private Intent nextService(String action) {
        Lobby.idle();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * Polls up to 500 times 20 ms, about 10 seconds, idling the main looper each round so
     * broadcasts reach the receivers; fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Lobby.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void stopKeepsBytesDoneOfItsDownloadAndNextStartResumesToWholeFile() throws Exception {
        holdAtHalf = true;
        String url = url("/game.apk");
        File file = new File(activity.downloadDir + "game.apk");
        bridge.startDownload(url);
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, nextService("ACTION_START")).create().startCommand(0, 1);
        // Waits until the one stored block holds exactly HALF and the map shows 50, so the
        // download is held at halfway.
        await(() -> MainActivity.downloadManager.getThreads(url).size() == 1
                && MainActivity.downloadManager.getThreads(url).get(0).finished == HALF
                && Integer.valueOf(50).equals(activity.downloadTasks.get(url)));
        // A second URL on the same path, also held at half, so two downloads run at once.
        String other = url("/game.apk?copy");
        bridge.startDownload(other);
        service.withIntent(nextService("ACTION_START")).startCommand(0, 2);
        await(() -> Integer.valueOf(50).equals(activity.downloadTasks.get(other)));
        // While stored progress exists the status is 4 with its percent, and the receiver has
        // asked the page to refresh.
        assertEquals("{\"status\": 4, \"data\": \"50\"}", bridge.getAppInstallInfo("com.example.game", url));
        assertEquals("javascript:refreshAppInfo()", shadowOf(activity.webView).getLastEvaluatedJavascript());

        // Starting a running download again makes the bridge send ACTION_STOP.
        bridge.startDownload(url);
        service.withIntent(nextService("ACTION_STOP")).startCommand(0, 3);
        release.countDown();
        // Two -1 broadcasts: the stopped download and the other one, which completes once
        // released.
        await(() -> Collections.frequency(told, -1) == 2);
        assertFalse(activity.downloadTasks.containsKey(url));
        // The completed download deleted its rows; the stopped one kept a row with at least HALF
        // saved and less than the whole body.
        assertTrue(MainActivity.downloadManager.getThreads(other).isEmpty());
        int done = MainActivity.downloadManager.getThreads(url).get(0).finished;
        assertTrue(done >= HALF && done < BODY.length);

        bridge.getAppInstallInfo("com.example.game", url);
        bridge.startDownload(url);
        // Restarting resumes: the last request starts at the saved byte count and runs to the end,
        // and the finished file equals BODY.
        service.withIntent(nextService("ACTION_START")).startCommand(0, 4);
        await(() -> Collections.frequency(told, -1) == 3);
        assertEquals("/game.apk bytes=" + done + "-" + (BODY.length - 1), requests.get(requests.size() - 1));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(MainActivity.downloadManager.getThreads(url).isEmpty());
        assertFalse(activity.downloadTasks.containsKey(url));
        // After completion no rows remain and the apk exists, so the status is 2.
        assertEquals("{\"status\": 2, \"data\": \"\"}", bridge.getAppInstallInfo("com.example.game", url));
    }

    /**
     * A 404 URL must produce no file, no stored block and no broadcast; since BlockThread always
     * broadcasts -1 at its end, an empty told also shows no block thread ran.
     */
    @Test
    public void missingFileCreatesNothing() throws Exception {
        String url = url("/gone.apk");
        bridge.startDownload(url);
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, nextService("ACTION_START")).create().startCommand(0, 1);
        await(() -> requests.size() == 1);
        // a sticky restart after the process was killed brings no intent
        service.get().onStartCommand(null, 0, 2);
        // Gives anything the intent-less restart might have started time to send a request before
        // counting.
        Thread.sleep(300);
        Lobby.idle();
        assertEquals(1, requests.size());
        assertFalse(new File(activity.downloadDir + "gone.apk").exists());
        assertTrue(MainActivity.downloadManager.getThreads(url).isEmpty());
        assertTrue(told.isEmpty());
    }
}
