/*
 * Serializable description of a file to download: its url, the local directory and file name that
 * DownloadTask joins into the target path, and size figures.
 */
package app.webview.download.model;

import java.io.Serializable;

public class FileInfo implements Serializable {
    public int id;
    public String url;
    public String fileName;
    public long length;
    public int finished;
    public String path;

    public FileInfo(int id, String url, String fileName, long length, int finished, String path) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.finished = finished;
        this.path = path;
    }
}
