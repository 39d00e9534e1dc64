/*
 * Checks how a page's zip is downloaded, unpacked into a folder named after the page's H5 URL, and
 * served back to the web view. It uses the local HTTP server from WebTestBase: mZip and mZipGate
 * control its answers, and mZipRequests counts its requests. Downloads run in the background, so
 * the tests wait with awaitPages or by polling DownLoadH5.isDownloading before they check the
 * disk. request() goes through the resource client the web view was given, which answers from the
 * page folder or returns null to let the request go to the network.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkWebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import me.welvelor.hekrweb.utils.DownLoadH5;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;

public class CacheTest extends WebTestBase {

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private XWalkWebResourceResponse request(String url) {
        XWalkResourceClient resources = view().getResourceClient();
        // The lambda supplies only the request's URI; no other part of the request is given.
        return resources.shouldInterceptLoadRequest(view(), () -> Uri.parse(url));
    }

    @Test
    public void loadDownloadsAndUnzipsThePageZipThenLoadsThePage() throws Exception {
        mZip = zip("index.html", "<html>cached</html>", "js/app.js", "var a;");
        mBean.setH5Zip(url("/page/page.zip"));
        builder().setViewGroup(mContainer).build().load();
        // The URL is still unset right after load because the page is loaded only once the
        // download has ended.
        assertNull(view().getUrl());
        awaitPages(1);
        assertEquals("<html>cached</html>", read(new File(pageDir(mBean), "index.html")));
        assertEquals("var a;", read(new File(pageDir(mBean), "js/app.js")));
        assertEquals(1, mZipRequests.get());
    }

    @Test
    public void failedOrUnsafeDownloadsStillLoadThePageAndOnlyAMissingZipIsFetched() throws Exception {
        // mZip is still null here, so the server answers 404 and the page must load without any
        // cached files.
        mBean.setH5Zip(url("/page/page.zip"));
        IHekrWebClient client = builder().setViewGroup(mContainer).build();
        client.load();
        awaitPages(1);
        assertFalse(pageDir(mBean).exists());

        // A zip with an entry that climbs out of the folder is refused as a whole: neither the
        // escaping file nor the harmless index.html is written.
        mZip = zip("../escaped.txt", "out", "index.html", "in");
        client.load();
        awaitPages(2);
        assertFalse(new File(FileUtil.getHtmlSourceDirectory(mActivity), "escaped.txt").exists());
        assertFalse(new File(pageDir(mBean), "index.html").exists());
        assertEquals(2, mZipRequests.get());

        // The three loads below finish their pages after idle() alone, and the request count stays
        // at 2. Neither the D2 page, whose zip URL ends in .html, nor the D3 page, loaded with the
        // cache off, makes a request.
        client.load();
        idle();
        HekrWebBean noZip = bean("D2", url("/d2/index.html"), DeviceType.DEVICE_COMMON);
        noZip.setH5Zip(url("/d2/page.html"));
        client.reload(noZip);
        idle();
        HekrWebBean uncached = bean("D3", url("/d3/index.html"), DeviceType.DEVICE_COMMON);
        uncached.setH5Zip(url("/d3/page.zip"));
        client.useCache(false);
        client.reload(uncached);
        idle();
        assertEquals(5, mEvents.stream().filter(event -> event.startsWith("onPageFinished")).count());
        assertEquals(2, mZipRequests.get());
    }

    @Test
    public void resourceClientServesCachedFilesOfThePageFolderOnly() throws Exception {
        write(new File(pageDir(mBean), "index.html"), "<html/>");
        write(new File(pageDir(mBean), "js/app.js"), "var a;");
        write(new File(FileUtil.getHtmlSourceDirectory(mActivity), "secret.txt"), "secret");
        mBean.setH5Zip(url("/page/page.zip"));
        IHekrWebClient client = loaded();

        // The query string is ignored when the path is matched to a cached file.
        XWalkWebResourceResponse page = request(url("/page/index.html?devTid=D1"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream data = page.getData()) {
            assertEquals("<html/>", new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/x-javascript", request(url("/page/js/app.js")).getMimeType());
        // A file that is not in the folder gives null, which leaves the request to the network.
        assertNull(request(url("/page/style.css")));
        // The secret file exists one level up, but a path that leads out of the page folder is not
        // served.
        assertNull(request(url("/page/../secret.txt")));

        // Closing the gate holds the server, so the background download below stays in progress
        // until countDown.
        mZipGate = new CountDownLatch(1);
        HekrWebBean sameZip = bean("D2", url("/d2/index.html"), DeviceType.DEVICE_COMMON);
        // D2 has its own H5 URL but the same zip URL, and the cached page stops being served while
        // that zip is downloading.
        sameZip.setH5Zip(mBean.getH5Zip());
        new HekrWeb().cachePageBackground(mActivity, Arrays.asList(sameZip));
        assertNull(request(url("/page/index.html")));
        mZipGate.countDown();
        // With mZip null the held download ends in a 404, after which the files already on disk
        // are served again.
        while (DownLoadH5.isDownloading(mBean.getH5Zip())) {
            Thread.sleep(10);
        }
        assertEquals("text/html", request(url("/page/index.html")).getMimeType());
        client.useCache(false);
        assertNull(request(url("/page/index.html")));
    }

    @Test
    public void cachePageBackgroundFetchesOnlyPagesNotCachedYet() throws Exception {
        mZip = zip("index.html", "ahead");
        mBean.setH5Zip(url("/page/page.zip"));
        HekrWebBean cached = bean("D2", url("/d2/index.html"), DeviceType.DEVICE_COMMON);
        cached.setH5Zip(url("/d2/page.zip"));
        // An existing folder counts as cached even when it is empty, so D2's zip is never
        // requested and its folder stays empty.
        pageDir(cached).mkdirs();
        new HekrWeb().cachePageBackground(mActivity, Arrays.asList(mBean, cached));
        while (DownLoadH5.isDownloading(mBean.getH5Zip())) {
            Thread.sleep(10);
        }
        assertEquals("ahead", read(new File(pageDir(mBean), "index.html")));
        assertEquals(1, mZipRequests.get());
        assertEquals(0, pageDir(cached).list().length);
    }
}
