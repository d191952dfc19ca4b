// Stand-in for the AppUpdate library's DownloadManager: download() fetches the APK at the given URL
// with OkHttp into the app's external cache folder (or its cache folder) under the given name, on a
// background thread, showing the progress and the outcome in a notification. It does not install.
package com.azhon.appupdate.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManager {

    private static final String TAG = "AppUpdate";
    private static final String CHANNEL_ID = "appUpdate";
    private static final int NOTIFICATION_ID = 1011;

    private static DownloadManager sInstance;

    private final Context mContext;
    private String mApkName = "update.apk";
    private String mApkUrl;
    private int mSmallIcon = android.R.drawable.stat_sys_download;
    private String mApkDescription = "";
    private volatile boolean mDownloading = false;

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    /** File name the APK is saved under. */
    public DownloadManager setApkName(String apkName) {
        mApkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        mApkUrl = apkUrl;
        return this;
    }

    /** Icon of the download notification. */
    public DownloadManager setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
        return this;
    }

    /** Text of the download notification. */
    public DownloadManager setApkDescription(String apkDescription) {
        mApkDescription = apkDescription;
        return this;
    }

    /** Starts the download, unless one is already running. */
    public void download() {
        if (mDownloading || mApkUrl == null || mApkUrl.isEmpty()) {
            return;
        }
        mDownloading = true;
        final String url = mApkUrl;
        final File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
        final File apk = new File(dir, mApkName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, apk);
                    // Unlike the AppUpdate library, which goes on to open the system installer for
                    // the downloaded APK, this stub stops here and only shows a notification that
                    // gives the file's path.
                    notifyState("下载完成", apk.getAbsolutePath(), -1, true);
                } catch (IOException e) {
                    Log.w(TAG, "download of " + url + " failed", e);
                    apk.delete();
                    notifyState("下载失败", e.getMessage(), -1, true);
                } finally {
                    mDownloading = false;
                }
            }
        }, "AppUpdate-download").start();
    }

    private void fetch(String url, File apk) throws IOException {
        notifyState(mApkName, mApkDescription, 0, false);
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            long total = body.contentLength();
            long done = 0;
            int lastPercent = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyState(mApkName, percent + "%", percent, false);
                        }
                    }
                }
            }
        }
    }

    /** progress: 0..100, or -1 for none (the download is over). */
    private void notifyState(String title, String text, int progress, boolean done) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(mSmallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(!done)
                .setAutoCancel(done);
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        try {
            NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // notifications not permitted: the download goes on without them
            Log.i(TAG, title + ": " + text);
        }
    }
}
