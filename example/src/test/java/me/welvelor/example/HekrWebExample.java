/*
 * Builds a zip with two entries in memory and serves it from an HTTP server on a free local port.
 * It then sets up an activity, starts the SDK and signs in a user. A bean whose H5Url and H5Zip
 * point at that server goes through the builder to a client, and the client is loaded. The main
 * looper is idled until the view reports a url, for about ten seconds at most. After that the
 * server is stopped, the loaded url and every file under the html folder are printed, and the
 * client is destroyed.
 */
package me.welvelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.welvelor.hekrweb.HekrWeb;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.web.HekrWebInterface;

/**
 * The start: plays the app and the SDK (through the stand-ins of stubs/) around hekrweb. It serves
 * a device's H5 zip from 127.0.0.1, builds a client for the device, loads its page, waits for the
 * download and prints the url that the view loaded and the files unzipped for the page.
 */
@RunWith(RobolectricTestRunner.class)
public class HekrWebExample {

    @Test
    public void run() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The stream must be closed before the bytes are served: closing writes the zip's central
        // directory, and only then is zip.size() final.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body>Device page</body></html>".getBytes());
            out.putNextEntry(new ZipEntry("js/app.js"));
            out.write("Matrix.send({});".getBytes());
        }
        // Port 0 lets the system pick a free port, which is read back when building base. Backlog
        // 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device/page.zip", exchange -> {
            // The content length is the final zip.size(), so the body written below matches the
            // header exactly.
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
        // With base ending in "/device/", the zip url becomes base + "page.zip", the one path this
        // server handles.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/device/";

        // The app: the SDK started, a user signed in, a screen with a container for the page.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HekrSDK.init(activity);
        Hekr.getHekrUser().setUser("user-1", "token-1");
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        HekrWebBean bean = new HekrWebBean();
        bean.setType(DeviceType.DEVICE_COMMON);
        bean.setDevTid("DEV-0001");
        bean.setCtrlKey("ctrl-key-1");
        bean.setPpk("ppk-1");
        bean.setH5Url(base + "index.html");
        bean.setH5Zip(base + "page.zip");

        IHekrWebClient client = new HekrWeb().getWebBuilder()
                .setWebInterface(new HekrWebInterface() {
                    @Override
                    public Context getContext() {
                        return activity;
                    }

                    @Override
                    public void onFinish() {
                        activity.finish();
                    }
                })
                .setViewGroup(container)
                .setHekrWebBean(bean)
                .setCache(true)
                .build();
        client.load();

        // Child 0 of the container is cast to XWalkView on the expectation that the client placed
        // its view there.
        XWalkView view = (XWalkView) container.getChildAt(0);
        // This runs at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so work posted to it can run, such as a download result posted through a
        // main-thread Handler. The loop ends early once the view has a url.
        for (int i = 0; i < 1000 && view.getUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);

        System.out.println("Loaded url: " + view.getUrl());
        // Pages unzip into html/<md5 of the H5 url>, so each printed path begins with that folder.
        File html = FileUtil.getHtmlSourceDirectory(activity);
        // The walk stream is closed by the try so the directory handles are released.
        try (Stream<Path> files = Files.walk(html.toPath())) {
            files.filter(Files::isRegularFile)
                    .forEach(file -> System.out.println("Unzipped: " + html.toPath().relativize(file)));
        }
        client.destroy();
    }
}
