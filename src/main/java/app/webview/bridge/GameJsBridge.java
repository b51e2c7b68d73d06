/*
 * Methods exposed to page JavaScript that report app install and download state, launch or install
 * apps, start and stop APK downloads, switch to the game view and copy text. All of them share
 * state held on the activity. getAppInstallInfo records installPackage, installStatus and the
 * url-to-package map, and startDownload reads them back by calling getAppInstallInfo before it
 * chooses to launch, install, stop or start. WebView invokes these methods on a background thread,
 * so work that touches views or starts activities is posted to the activity's main handler.
 */
package app.webview.bridge;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bribelor.game.app.MainActivity;
import com.bribelor.game.app.download.DownloadService;

import app.webview.ActivityContext;
import app.webview.download.model.FileInfo;
import app.webview.download.model.ThreadInfo;
import app.webview.permission.PermissionHelper;
import app.webview.permission.StorageJumpPermissionDialog;
import app.webview.util.ApkUtils;

import java.io.File;
import java.util.List;

public class GameJsBridge {
    public MainActivity activity;

    public GameJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Status: 0 none, 1 installed, 2 downloaded, 3 download task known, 4 downloading.
     */
    @JavascriptInterface
    public String getAppInstallInfo(String installPackage, String url) {
        Log.d("H5GAME", "getAppInstallInfo, packageName: " + installPackage + " url: " + url);

        String data = "";
        String result = null;
        // An empty url goes straight to status 0 with empty data and leaves the package map
        // untouched.
        if (!activity.isEmpty(url)) {
            String[] arr = url.split("/");
            String fileName = arr[arr.length - 1];
            String fileSavePath = activity.downloadDir + fileName;
            File file = new File(fileSavePath);
            // Each query overwrites the single installPackage and installStatus pair, and the map
            // lets startDownload recover the package for a url later.
            activity.installPackage = installPackage;
            activity.installPackages.put(url, installPackage);
            activity.installStatus = 0;
            if (!activity.isEmpty(installPackage)) {
                // The installed check runs first and sets result, which causes every download
                // check below to be skipped.
                List<ApplicationInfo> applications = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                // 判断应用是否安装
                for (ApplicationInfo application : applications) {
                    if (application.packageName.equals(installPackage)) {
                        activity.installStatus = 1;
                        // the app is installed, so its downloaded apk is no longer needed
                        File apkFile = new File(fileSavePath);
                        if (apkFile.exists()) {
                            if (apkFile.delete()) {
                                Log.d(ApkUtils.TAG, "APK file deleted successfully.");
                            } else {
                                Log.d(ApkUtils.TAG, "Failed to delete APK file.");
                            }
                        }
                        result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
                        break;
                    }
                }
            }

            if (result == null) {
                //判断任务列表有无任务正在进行
                List<ThreadInfo> downloadInfo = MainActivity.downloadManager.getThreads(url);
                if (downloadInfo.size() > 0) {
                    ThreadInfo taskInfo = downloadInfo.get(0);
                    // This is the truncated percentage: 512 of 2048 bytes gives 25, which is sent
                    // as the string "25".
                    data = data + (int) ((float) taskInfo.finished / taskInfo.length * 100.0f);
                    activity.installStatus = 4;
                    result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
                } else {
                    // When no thread is running, a file already at the save path counts as
                    // downloaded.
                    if (file.exists()) {
                        Log.i(activity.logTag, "已下载文件： " + fileName);
                        activity.installStatus = 2;
                        result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
                    } else {
                        // Otherwise the status stays 0, unless downloadTasks has an entry for the
                        // url; in that case its stored progress becomes data and the status
                        // becomes 3.
                        if (!activity.downloadTasks.containsKey(url)) {
                            result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
                        } else {
                            Integer progress = activity.downloadTasks.get(url);
                            data = data + progress;
                            activity.installStatus = 3;
                            result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
                        }
                    }
                }
            }
        } else {
            activity.installStatus = 0;
            result = "{\"status\": " + activity.installStatus + ", \"data\": \"" + data + "\"}";
        }
        Log.d("H5GAME", "getAppInstallInfo result: " + result);
        return result;
    }


    @JavascriptInterface
    public void openUrl(String url) {
        Log.d("H5GAME", "准备打开地址: " + url);
        // loadUrl must run on the main thread, which is why it is posted; the url is loaded
        // unchanged in the main WebView.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void startIntent(String intentUri) {
        Log.d("H5GAME", "准备打开意图: " + intentUri);
        // Any VIEW intent the page supplies is started, and a failure such as having no matching
        // app shows a toast instead of crashing.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri)));
                } catch (Exception e) {
                    Log.e(activity.logTag, "startActivity异常:" + e.getMessage());
                    Toast.makeText(activity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @JavascriptInterface
    public void startDownload(String rawUrl) {
        Log.d("H5GAME", "开始下载: " + rawUrl);
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check sits inside the posted task so the toast is shown from the main
                // thread.
                if (activity.isEmpty(rawUrl)) {
                    Toast.makeText(activity, "下载链接不能为空，请联系客服", Toast.LENGTH_SHORT).show();
                    return;
                }
                // the status and package of this url, not of the app that was queried last
                getAppInstallInfo(activity.installPackages.get(rawUrl), rawUrl);
                Log.i(activity.logTag, "status: " + activity.installStatus);
                // Status 1 launches and status 2 installs, while 0, 3 and 4 all reach the default
                // branch, which toggles between stopping and starting.
                switch (activity.installStatus) {
                    case 1:
                        try {
                            // installPackage was just set by getAppInstallInfo for this url. Any
                            // exception while launching shows a toast and asks the page to rerun
                            // its refreshAppInfo() function.
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.installPackage);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "app未安装，请下载后重新安装", Toast.LENGTH_SHORT).show();
                            String script = "javascript:refreshAppInfo()";
                            activity.webView.evaluateJavascript(script, null);
                            return;
                        }
                        break;
                    case 2:
                        // This uses the same last-segment naming as getAppInstallInfo, so it
                        // points at the file that produced status 2.
                        String[] arr = rawUrl.split("/");
                        String fileName = arr[arr.length - 1];
                        File file = new File(activity.downloadDir + fileName);
                        ApkUtils.installApk(activity, file);
                        break;
                    case 4:
                    default:
                        // downloadTasks works as the on/off switch. An entry means a running task,
                        // so this call removes the entry and stops the task; with no entry, a new
                        // download starts.
                        Integer progress = activity.downloadTasks.get(rawUrl);
                        if (progress != null) {
                            // 暂停下载任务
                            activity.downloadTasks.remove(rawUrl);
                            Intent intent = new Intent(activity, DownloadService.class);
                            intent.setAction("ACTION_STOP");
                            intent.putExtra("url", rawUrl);
                            activity.startService(intent);
                        } else {
                            // 未开始下载
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                PermissionHelper permissionHelper = activity.permissionHelper;
                                ActivityContext callback = new ActivityContext(activity);
                                StorageJumpPermissionDialog dialog = new StorageJumpPermissionDialog();
                                dialog.callback = callback;
                                dialog.show(permissionHelper.activity.getFragmentManager(), "StorageJumpPermission");
                                return;
                            }
                            Intent intent = new Intent(activity, DownloadService.class);
                            intent.setAction("ACTION_START");
                            String[] tArr = rawUrl.split("/");
                            String tFileName = tArr[tArr.length - 1];
                            // The FileInfo is built from the url, its last segment and
                            // downloadDir, with every other field zero, and DownloadService
                            // receives it as the fileInfo extra.
                            FileInfo fileInfo = new FileInfo(0, rawUrl, tFileName, 0L, 0, activity.downloadDir);
                            intent.putExtra("fileInfo", fileInfo);
                            activity.startService(intent);
                        }
                        break;
                }
            }
        });
    }

    @JavascriptInterface
    public void playGame(String gameUrl, String hookUrl) {
        Log.d("GAME-BOX", "playGame, game url: " + gameUrl + ", hook url: " + hookUrl);
        // View work is handed to LoadGameTask on the main thread, and hookUrl is passed on to the
        // game page's WebViewClient.
        activity.mainHandler.post(new LoadGameTask(this, gameUrl, hookUrl));
    }

    @JavascriptInterface
    public void exitGame() {
        Log.d("GAME-BOX", "exitGame ");
        // This only hides the game WebView: its page stays in place, and the next playGame reuses
        // the same view.
        activity.mainHandler.post(new HideWebViewTask(this));
    }

    @JavascriptInterface
    public void copyString(String str) {
        Log.d("H5GAME", "复制内容到剪贴板: " + str);
        // This runs directly on the bridge thread and puts the text on the system clipboard as
        // plain text under a fixed label.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", str);
        clipboard.setPrimaryClip(clip);
    }
}
