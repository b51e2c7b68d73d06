/*
 * Plain, mutable record of one download block, mirrored by a ThreadDao row and updated in place by
 * DownloadTask.
 */
package app.webview.download.model;

/**
 * A stored block of a download: its bytes from start to start + length, finished of them done.
 */
public class ThreadInfo {
    /**
     * Saved as thread_id; together with url it picks the row ThreadDao.updateThread changes.
     */
    public int id;
    public String url;
    public int start;
    public int length;
    /**
     * Bytes done counted from start, so resuming reads from start + finished.
     */
    public int finished;

    public ThreadInfo(int id, String url, int start, int length, int finished) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.length = length;
        this.finished = finished;
    }
}
