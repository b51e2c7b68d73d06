/*
 * Runs file downloads in response to start and stop intents. A start spawns a DownloadThread that
 * asks the server for the file size, sizes the target file to match and posts the FileInfo, now
 * carrying its length, to the handler. The handler runs on the thread that created the service. It
 * builds a DownloadTask, registers it by url so a later stop can reach it, and starts one
 * BlockThread. That thread covers either the whole file or the first record the download manager
 * stored for that url.
 */
package com.bribelor.game.app.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.webview.download.DownloadTask;
import app.webview.download.model.FileInfo;
import app.webview.download.model.ThreadInfo;

import com.bribelor.game.app.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件下载的服务
 */

public class DownloadService extends Service {

    /**
     * Holds the task made by the latest handled message; each new start overwrites it, so a stop
     * looks its task up by url in tasks instead.
     */
    public DownloadTask task = null;
    /** url to its task, so that a stop reaches the download of its url */
    public Map<String, DownloadTask> tasks = new HashMap<>();

    /**
     * 开始下载和暂停下载
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // a sticky restart after the process was killed brings no intent
        } else if ("ACTION_START".equals(intent.getAction())) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            new DownloadThread(fileInfo).start();
        } else if ("ACTION_STOP".equals(intent.getAction())) {
            DownloadTask task = tasks.get(intent.getStringExtra("url"));
            if (task != null) {
                // Only flags the task of this url. A stop that arrives before the handler has created
                // that task has no effect.
                task.cancelled = true;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public class DownloadThread extends Thread {

        public FileInfo fileInfo = null;

        public DownloadThread(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try {
                URL url = new URL(this.fileInfo.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(3 * 1000);
                conn.setRequestMethod("GET");
                long length = -1;
                // A non-200 reply leaves length at -1, and a 200 without a Content-Length also
                // gives -1; either way the check below returns, nothing is posted and no task is
                // created.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    length = conn.getContentLength();
                }
                if (length <= 0) {
                    return;
                }
                File dir = new File(this.fileInfo.path);
                if (!dir.exists()) {
                    boolean b = dir.mkdirs();
                    Log.d("H5GAME", "创建文件：" + b);
                }
                File file = new File(dir, this.fileInfo.fileName);
                // Mode rwd writes file content to storage synchronously; setLength then reserves
                // the full size so block threads can write at any offset.
                raf = new RandomAccessFile(file, "rwd");
                raf.setLength(length);
                this.fileInfo.length = length;
                // what 0 is the only code the handler acts on.
                handler.obtainMessage(0, fileInfo).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built without a Looper, this Handler binds to the thread that creates the service, so task
     * creation and the tasks map are handled there, not on DownloadThread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                FileInfo fileInfo = (FileInfo) msg.obj;
                task = new DownloadTask(DownloadService.this, fileInfo);
                tasks.put(fileInfo.url, task);
                List<ThreadInfo> blocks = MainActivity.downloadManager.getThreads(task.fileInfo.url);
                Log.d("H5GAME", "开始下载：url:" + task.fileInfo.url);
                Thread thread;
                if (blocks.size() == 0) {
                    // 没有下载记录时，从头下载整个文件
                    ThreadInfo block = new ThreadInfo(0, task.fileInfo.url, 0, (int) task.fileInfo.length, 0);
                    thread = task.new BlockThread(block);
                } else {
                    Log.i("download", "threads = " + blocks.size());
                    // Only the first stored record resumes; with three records the log shows
                    // threads = 3, yet a single BlockThread starts.
                    ThreadInfo block = blocks.get(0);
                    thread = task.new BlockThread(block);
                }
                thread.start();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
