/*
 * Walks the beans and starts a background download for each zip not cached yet. The page folder is
 * named by the MD5 of the H5 url, the same folder DownLoadH5 unzips into.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import me.welvelor.hekrweb.utils.DownLoadH5;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.hekrweb.utils.UrlUtil;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.utils.LogUtil;

/**
 * Downloads and unzips, ahead of time, the H5 pages that are not cached yet.
 */
class PageDisk {
    private static final String TAG = PageDisk.class.getSimpleName();

    private Context mContext;

    PageDisk(Context context) {
        mContext = context;
    }

    void cache(List<HekrWebBean> hekrWebBeans) {
        // A null list does nothing; one bean failing to decode skips only that bean.
        if (hekrWebBeans == null) {
            return;
        }
        for (HekrWebBean bean : hekrWebBeans) {
            try {
                String zip = bean.getH5Zip();
                if (TextUtils.isEmpty(zip)) {
                    continue;
                }
                zip = URLDecoder.decode(zip, "utf-8");
                // The folder key comes from the H5 url, not the zip url. For example, H5Url
                // ".../device/index.html" maps to html/<md5 of that url>.
                String md5 = UrlUtil.getUrlMD5(bean.getH5Url());
                File resourceDir = new File(FileUtil.getHtmlSourceDirectory(mContext), md5);
                // A bean is skipped when its url does not end in .zip, when its folder already
                // exists, or when the same zip url is already downloading.
                if (!zip.endsWith(".zip") || resourceDir.isDirectory() || DownLoadH5.isDownloading(zip)) {
                    continue;
                }
                LogUtil.d(TAG, "Cache H5 zip: " + zip);
                // No callback is set, so the result of this download is not reported.
                new DownLoadH5(mContext).startDownLoadH5(zip, md5);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
