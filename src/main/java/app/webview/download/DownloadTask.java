/*
 * Downloads one byte range of a file over HTTP into a local file, resuming where a stored record
 * left off. A BlockThread registers its block in the shared ThreadDao held by
 * MainActivity.downloadManager, requests only the missing bytes with a Range header, writes them
 * at the matching file offset, and saves progress and broadcasts a percent each time the whole
 * percent changes. The task's cancelled flag is shared by its block threads; when set, the loop
 * stops and progress is kept for a later resume, and, as after completion or failure, -1 is
 * broadcast.
 */
package app.webview.download;

import android.content.Context;
import android.content.Intent;

import com.bribelor.game.app.MainActivity;

import app.webview.download.db.ThreadDao;
import app.webview.download.model.FileInfo;
import app.webview.download.model.ThreadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    public static final String ACTION_PROGRESS = "com.bribelor.game.app.DOWNLOAD_PROGRESS";

    public Context context;
    public FileInfo fileInfo;
    /**
     * Volatile so a set from another thread is seen at the read loop's next check.
     */
    public volatile boolean cancelled = false;

    public DownloadTask(Context context, FileInfo fileInfo) {
        this.context = context;
        this.fileInfo = fileInfo;
    }

    /**
     * Tells MainActivity the percent of the download, or -1 once it has ended or stopped.
     */
    public void sendProgress(int percent) {
        Intent intent = new Intent(ACTION_PROGRESS);
        // Limiting the broadcast to this package keeps it inside the app; MainActivity's receiver
        // is registered as not exported.
        intent.setPackage(context.getPackageName());
        intent.putExtra("url", fileInfo.url);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }

    public class BlockThread extends Thread {
        public ThreadInfo block;

        public BlockThread(ThreadInfo block) {
            this.block = block;
        }

        @Override
        public void run() {
            ThreadDao dao = MainActivity.downloadManager;
            // A row is inserted only when none exists for this url, so a resumed block keeps
            // updating its saved row instead of adding another.
            if (dao.getThreads(block.url).isEmpty()) {
                dao.insertThread(block);
            }
            HttpURLConnection conn = null;
            try {
                // Resumes after the bytes already saved: start 0 with finished 50 reads from byte
                // 50.
                int offset = block.start + block.finished;
                conn = (HttpURLConnection) new URL(block.url).openConnection();
                conn.setReadTimeout(3 * 1000);
                // The Range end is inclusive, so start 0, length 200, finished 50 asks for
                // bytes=50-199.
                conn.setRequestProperty("Range", "bytes=" + offset + "-" + (block.start + block.length - 1));
                // "rwd" opens the file for writing, creating it if missing, with each content
                // write made to storage synchronously; seeking to offset puts resumed bytes right
                // after those already saved.
                try (RandomAccessFile raf = new RandomAccessFile(new File(fileInfo.path, fileInfo.fileName), "rwd")) {
                    raf.seek(offset);
                    InputStream in = conn.getInputStream();
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    int percent = -1;
                    // Cancellation is checked before every read, so a stop takes effect after the
                    // buffer in hand; a pending read can still wait up to the 3 second read
                    // timeout.
                    while (!cancelled && (len = in.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                        block.finished += len;
                        // The long multiplication keeps finished * 100 from overflowing int for
                        // blocks over about 21 MB; finished 50 of length 200 gives 25.
                        int now = (int) (block.finished * 100L / block.length);
                        // Starting percent at -1 makes the first buffer always report; after that
                        // the database write and broadcast happen once per whole percent, not once
                        // per 8 KB buffer.
                        if (now != percent) {
                            percent = now;
                            dao.updateThread(block);
                            sendProgress(percent);
                        }
                    }
                }
                // A stop saves the bytes done so the next start resumes there; a full read deletes
                // every row of the url, leaving no stored progress.
                if (cancelled) {
                    dao.updateThread(block);
                } else {
                    dao.deleteThread(block.url);
                }
            } catch (Exception e) {
                // A failure leaves the row as last saved at a percent change, so a later start
                // resumes from there rather than from zero.
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Sent on success, stop and failure alike, so the receiver can drop the url from
                // its running downloads.
                sendProgress(-1);
            }
        }
    }
}
