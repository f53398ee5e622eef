/*
 * Drives MainActivity's command links under Robolectric. Each test opens a URL through the web
 * view client, as a page would, and checks the activity's answer, mostly as the last javascript:
 * URL loaded into the home page. Commands that go to the network point the relevant static address
 * at a Host.Server and wait for the answer with await. The other commands are checked as soon as
 * the main looper idles. Shadowed connectivity, external storage and toasts let the tests control
 * what the activity sees.
 */
package com.sylebex.eqx;

import static com.sylebex.eqx.Host.await;
import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.loaded;
import static com.sylebex.eqx.Host.loadedAndLeft;
import static com.sylebex.eqx.Host.mainUi;
import static com.sylebex.eqx.Host.open;
import static com.sylebex.eqx.Host.reset;
import static com.sylebex.eqx.Host.startMain;
import static com.sylebex.eqx.Host.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sylebex.eqx.utils.Configuration;
import com.sylebex.webapp.utils.CacheTool;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.SylebexWebView;
import com.sylebex.webapp.webview.VideoScreenActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The links that ask the app for a service: network, version, notice, video and the small ones.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkCommandsTest {

    @Test
    public void networkChangesAndTheNetworkLinkReachThePage() throws Exception {
        MainActivity main = mainUi();
        ConnectivityManager manager = main.getSystemService(ConnectivityManager.class);
        // With no active network, the network link reports 0.
        shadowOf(manager).setActiveNetworkInfo(null);
        open(home(), "network:net");
        assertEquals("javascript:SylebexUtil.callback('net', 0)", lastUrl(home()));
        // A broadcast while the device is still disconnected leaves the last URL as it was, so no
        // event is loaded into the page.
        connectivityChange(main);
        assertEquals("javascript:SylebexUtil.callback('net', 0)", lastUrl(home()));

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Going from no network to a connected one loads the onNetConnect event.
        connectivityChange(main);
        assertEquals("javascript:if(typeof SylebexUtil =='object')SylebexUtil.createEvent('onNetConnect')", lastUrl(home()));
        open(home(), "network:net");
        assertEquals("javascript:SylebexUtil.callback('net', 1)", lastUrl(home()));
        // A second broadcast while still connected loads nothing new.
        connectivityChange(main);
        assertEquals("javascript:SylebexUtil.callback('net', 1)", lastUrl(home()));

        shadowOf(manager).setActiveNetworkInfo(null);
        connectivityChange(main);
        // Losing the network again loads the onNetDisconnect event.
        assertEquals("javascript:if(typeof SylebexUtil =='object')SylebexUtil.createEvent('onNetDisconnect')", lastUrl(home()));
    }

    @Test
    public void getversionAnswersTheManifestsVersion() throws Exception {
        mainUi();
        open(home(), "getversion:ver");
        // '1.0' is the version name of the manifest under test.
        assertEquals("javascript:SylebexUtil.callback('ver', 0, '1.0')", lastUrl(home()));
    }

    @Test
    public void checkversionAnswersWithTheServersVersion() throws Exception {
        // The server answers every request with version 1.10.
        try (Host.Server server = new Host.Server(200, "{\"result\":1,\"msg\":\"ok\",\"data\":[{\"verName\":\"1.10\"}]}")) {
            reset(true, true);
            Configuration.UPDATE_CHECKURL = server.url("/version.php");
            startMain(null);
            loaded(home());
            open(home(), "checkversion:chk");
            // The version check finishes off the main thread, so the test polls until the callback
            // appears.
            await(() -> lastUrl(home()).startsWith("javascript:SylebexUtil.callback('chk'"));
            // With 1.0 installed and 1.10 on the server, the answer reports an upgrade.
            assertEquals("javascript:SylebexUtil.callback('chk', 0, {'current':'1.0','newest':'1.10','upgrade':'true'})",
                    lastUrl(home()));
            // Requests are kept in arrival order, so the first one is the version POST.
            assertTrue(server.requests.get(0).startsWith("POST /version.php"));
        }
    }

    @Test
    public void upgradeDownloadsFromTheDownloadAddress() throws Exception {
        // External storage is marked as mounted, so the download goes as far as requesting the
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every request gets a 404, so the download fails.
        try (Host.Server server = new Host.Server(404, "none")) {
            reset(true, true);
            Configuration.UPDATE_DOWNURL = server.url("/eqx-release.apk");
            startMain(null);
            loaded(home());
            open(home(), "upgrade:");
            // The test waits until the latest toast shows the expected text.
            await(() -> "网络超时，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.requests.get(0).startsWith("GET /eqx-release.apk"));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertNotNull(progress.findViewById(R.id.dialog_progressbar));
            // The progress dialog, identified by its progress bar, is the latest dialog and is no
            // longer showing once the download has failed.
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void tonoticeOpensTheNoticePageWhoseHeaderGoesOnceItHasLoaded() throws Exception {
        MainActivity main = mainUi();
        // tonotice:12 starts NoticeActivity with 12 as msgId.
        open(home(), "tonotice:12");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("msgId", -1));

        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        SylebexWebView page = webOf(notice);
        // The message id reaches the notice page as its id query parameter.
        assertEquals("file:///android_asset/appointment_list_notice.html?id=12", lastUrl(page));
        View head = ((ViewGroup) notice.findViewById(android.R.id.content)).findViewById(R.id.btn_backward);
        // The header is the back button's grandparent view.
        View header = (View) head.getParent().getParent();
        assertEquals(View.VISIBLE, header.getVisibility());
        loaded(page);
        // The header is visible while the page loads and goes once the load is reported.
        assertEquals(View.GONE, header.getVisibility());
        open(page, "goback:");
        assertTrue(notice.isFinishing());

        NoticeActivity another = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        // The header's back button also finishes the activity.
        another.findViewById(R.id.btn_backward).performClick();
        assertTrue(another.isFinishing());
        // A third notice loads its page and is destroyed at once, and then a second passes; the
        // test only requires that nothing throws.
        loadedAndLeft(Robolectric.buildActivity(NoticeActivity.class, intent).setup());
    }

    @Test
    public void videoOpensTheVideoPageThatTurnsFullScreen() throws Exception {
        MainActivity main = mainUi();
        // The part after "video:" is passed through as the page's query.
        open(home(), "video:id=3&autoplay=1");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoScreenActivity.class.getName(), intent.getComponent().getClassName());

        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, intent).setup().get();
        SylebexWebView page = webOf(video);
        // Width and height are worked out at run time and must be positive; id and autoplay follow
        // them unchanged.
        assertTrue(lastUrl(page), lastUrl(page).matches(
                "file:///android_asset/read_detail\\.html\\?width=[1-9]\\d*&height=[1-9]\\d*&id=3&autoplay=1"));
        View header = (View) video.findViewById(R.id.btn_backward).getParent().getParent();
        loaded(page);
        assertEquals(View.GONE, header.getVisibility());

        // fullscreen:true turns the activity to landscape and sets FLAG_FULLSCREEN, and
        // fullscreen:false undoes both.
        open(page, "fullscreen:true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        open(page, "fullscreen:false");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertEquals(0, video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        open(page, "goback:");
        assertTrue(video.isFinishing());
        loadedAndLeft(Robolectric.buildActivity(VideoScreenActivity.class, intent).setup());
    }

    @Test
    public void toastExsitScreenshotAndLoadErrorLinks() throws Exception {
        mainUi();
        // The percent-encoded message is decoded before it becomes the toast text.
        open(home(), "file:///android_asset/Toast?message=%E4%BD%A0%E5%A5%BD");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        // The exsit link must remove both of these cache entries.
        CacheTool.setCache("yuedong.username", "li");
        CacheTool.setCache("yuedong.password", "secret");
        open(home(), "file:///android_asset/exsit");
        assertNull(CacheTool.getCache("yuedong.username"));
        assertNull(CacheTool.getCache("yuedong.password"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(home(), "file:///android_asset/Screenshot");
        // The screenshot must be the only file in the yuedong folder of external storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "yuedong").listFiles();
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        // A JPEG file starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // After a load error, the page is sent to false.html.
        shadowOf(home()).getWebViewClient().onReceivedError(home(), -2, "net::ERR_FAILED", "file:///android_asset/x.html");
        assertEquals("file:///android_asset/false.html", lastUrl(home()));
    }

    @Test
    public void updateShowsThePageFetchedAgainFromTheDebugServer() throws Exception {
        // The server serves this body for any path.
        try (Host.Server server = new Host.Server(200, "<h1>新</h1>")) {
            mainUi();
            Global.debugHtmlUIUrl = server.url("/");
            // update fetches define.html from debugHtmlUIUrl off the main thread, so the test
            // waits for the data to be loaded.
            open(home(), "update:");
            await(() -> shadowOf(home()).getLastLoadDataWithBaseURL() != null);
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(home()).getLastLoadDataWithBaseURL();
            assertEquals("<h1>新</h1>", shown.data);
            // The server's define.html is the base URL, while the history entry keeps the asset
            // address.
            assertEquals(server.url("/define.html"), shown.baseUrl);
            assertEquals("file:///android_asset/define.html", shown.historyUrl);
            assertTrue(server.requests.get(0).startsWith("GET /define.html"));
        }
    }

    private static void connectivityChange(MainActivity main) {
        // This is the broadcast the activity listens for, and idling the looper delivers it before
        // the caller's assertions.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowMainLooper().idle();
    }
}
