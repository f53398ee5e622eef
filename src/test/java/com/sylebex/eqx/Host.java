package com.sylebex.eqx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.sylebex.eqx.utils.Configuration;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.SylebexWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the tests: sets back the app's static state between tests, starts
 * MainActivity, reports a page's load and opens links as a WebView would, and serves HTTP on
 * 127.0.0.1.
 */
public final class Host {
    /** Nothing listens on port 9 here, so a request there fails as an unreachable server does. */
    public static final String NOWHERE = "http://127.0.0.1:9";

    /**
     * Statics outlive a test in Robolectric; this gives each test a new process's state with
     * the first-run and guide flags given, and no backend address of the code's own.
     */
    public static void reset(boolean hadRun, boolean hadReadGuide) throws Exception {
        // FirstRun keeps a static context field that would otherwise carry over from the previous
        // test.
        Field context = FirstRun.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        SylebexBaseApplication.setAppUpgradeState(false);
        // Every address points to NOWHERE, so a test reaches a server only if it sets one after
        // reset.
        Configuration.UPDATE_CHECKURL = NOWHERE + "/version.php";
        Configuration.UPDATE_DOWNURL = NOWHERE + "/eqx-release.apk";
        Global.SERVER_URL = NOWHERE;
        Global.uploadImageUrl = NOWHERE + "/upload.php";
        Global.debugHtmlUIUrl = NOWHERE + "/";
        // commit writes the values at once, before the activity starts and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSystemData", Context.MODE_PRIVATE).edit()
                .putInt("had_run", hadRun ? 1 : 0).putInt("had_read", hadReadGuide ? 1 : 0).commit();
    }

    public static MainActivity startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        home().setAnimRunState(false);
        return controller.get();
    }

    /** MainActivity with the guide read, after define.html has loaded and the splash has gone. */
    public static MainActivity mainUi() throws Exception {
        reset(true, true);
        MainActivity main = startMain(null);
        loaded(home());
        return main;
    }

    public static SylebexWebView home() {
        // The first entry of webViewList; top gives the last.
        return SylebexWebView.webViewList.get(0);
    }

    public static SylebexWebView top() {
        return SylebexWebView.webViewList.get(SylebexWebView.webViewList.size() - 1);
    }

    /** The page opens a link. */
    public static boolean open(WebView view, String url) {
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        // Runs the work that the link posted to the main looper before the test checks it.
        shadowMainLooper().idle();
        return handled;
    }

    /** The page has loaded, and a second goes by. */
    public static void loaded(WebView view) {
        // 100 reports a complete load.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        // Lets main-looper tasks posted with delays of up to 1 s run.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    /** The activity's page has loaded, and the user leaves the activity at once. */
    public static void loadedAndLeft(ActivityController<?> controller) throws Exception {
        SylebexWebView page = webOf(controller.get());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Runs what the load posted at once; the delayed tasks run only after destroy.
        shadowMainLooper().idle();
        controller.pause().stop().destroy();
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    /** The web view of an activity that keeps it only in a field. */
    public static SylebexWebView webOf(Object activity) throws Exception {
        // Reads the activity's field named "web".
        Field web = activity.getClass().getDeclaredField("web");
        web.setAccessible(true);
        return (SylebexWebView) web.get(activity);
    }

    public static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Runs the main looper and waits, for up to 10 s, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Waits in real time because the server answers on its own threads, outside Robolectric's
        // clock; each round also moves the looper 20 ms, so posted callbacks run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the deadline, so a condition that turned true on the last round
        // still passes.
        assertTrue("waited 10 s in vain", condition.call());
    }

    /** An HTTP server on 127.0.0.1 that answers every request with its status and body, and keeps what it got. */
    public static class Server implements AutoCloseable {
        /**
         * Synchronized because the handler adds from the server's threads while the test reads.
         */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        private final HttpServer server;
        /**
         * volatile, so a change the test makes is seen by the handler thread.
         */
        public volatile int status;
        public volatile String body;

        public Server(int status, String body) throws IOException {
            this.status = status;
            this.body = body;
            // Port 0 lets the system choose a free port, which url reads back; backlog 0 means the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    got.write(buffer, 0, len);
                }
                // Each record is "METHOD URI", then the Content-Type, then the body, one to a
                // line. ISO-8859-1 maps each byte to one char, so the binary parts of a multipart
                // body survive.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(got.toByteArray(), StandardCharsets.ISO_8859_1));
                byte[] answer = this.body.getBytes(StandardCharsets.UTF_8);
                // The length is counted in UTF-8 bytes, not chars; "新" counts 3.
                exchange.sendResponseHeaders(this.status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // 0 stops the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
