/*
 * The static sDownloading set is shared by every instance and by PageDisk. A url is in it from the
 * start of its download until the work ends, success or failure. The worker thread downloads to a
 * temporary file in the cache dir and unzips it. The result then reaches the callback through a
 * main-looper Handler.
 */
package me.welvelor.hekrweb.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import me.welvelor.sdk.utils.LogUtil;

/**
 * Downloads an H5 page's zip on a background thread and unzips it into
 * {@link FileUtil#getHtmlSourceDirectory(Context)}/md5; the callback is told on the main thread.
 */
public class DownLoadH5 {
    private static final String TAG = DownLoadH5.class.getSimpleName();
    /**
     * The set is synchronized because the caller's thread adds urls while worker threads remove
     * them. Entries are keyed by the exact url string passed to startDownLoadH5.
     */
    private static final Set<String> sDownloading = Collections.synchronizedSet(new HashSet<String>());

    private Context mContext;
    private Handler mHandler;
    private DownloadCallback mDownloadCallback;

    public DownLoadH5(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Set the callback before the work ends: it is read on the main thread only when the result is
     * posted.
     */
    public void setDownloadCallback(DownloadCallback downloadCallback) {
        mDownloadCallback = downloadCallback;
    }

    public static boolean isDownloading(String url) {
        return sDownloading.contains(url);
    }

    public void startDownLoadH5(final String url, final String md5) {
        // The url is added before the thread starts, so isDownloading returns true at once.
        sDownloading.add(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = downloadAndUnzip(url, md5);
                // The url is removed before the callback is posted, so a callback can start the
                // same url again.
                sDownloading.remove(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadCallback == null) {
                            return;
                        }
                        if (success) {
                            mDownloadCallback.success();
                        } else {
                            mDownloadCallback.fail();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean downloadAndUnzip(String url, String md5) {
        // The temporary file is named md5.zip and is deleted in the finally whatever happens.
        File zip = new File(mContext.getCacheDir(), md5 + ".zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP error status makes getInputStream throw an IOException, so the method
            // returns false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            return ZipUtil.UnZip(zip, new File(FileUtil.getHtmlSourceDirectory(mContext), md5));
        } catch (IOException e) {
            LogUtil.e(TAG, "Download H5 zip failed: " + url + ", " + e.getMessage());
            return false;
        } finally {
            zip.delete();
        }
    }

    public interface DownloadCallback {
        void success();

        void fail();
    }
}
