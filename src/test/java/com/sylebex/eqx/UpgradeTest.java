/*
 * Points the upgrade check and download URLs in Configuration at a local Host.Server stub, whose
 * requests list records each request in order. The tests drive the prompt that the app shows for a
 * newer version. promptFrom does the common start and waits for that prompt. The tests then accept
 * it, put it off, make the download fail, or give an equal version that must show nothing.
 */
package com.sylebex.eqx;

import static com.sylebex.eqx.Host.await;
import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.loaded;
import static com.sylebex.eqx.Host.reset;
import static com.sylebex.eqx.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylebex.eqx.utils.Configuration;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The automatic upgrade prompt, 4 s after the main UI, and its download. Its flag lives as long
 * as the process, and each test class runs in a process of its own: each test here waits for the
 * prompts that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Reply to the version check: result 1 and a verName of 1.10, which must rank above the app's
     * own version for the prompt to show.
     */
    private static final String NEWER = "{\"result\":1,\"msg\":\"ok\",\"data\":{\"verName\":\"1.10\"}}";

    @Test
    public void aNewerVersionIsOfferedAndABadDownloadIsReported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (Host.Server server = new Host.Server(200, NEWER)) {
            Dialog prompt = promptFrom(server);
            assertEquals("发现新版本，是否更新？", text(prompt, R.id.nft_dlg_custom_title));
            // The check is the first request, a POST to the check URL.
            assertTrue(server.requests.get(0).startsWith("POST /version.php"));

            prompt.findViewById(R.id.nft_dlg_custom_ok).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertEquals("文件下载中，请稍候...", text(progress, R.id.dialog_progressbar_title));
            assertTrue(progress.isShowing());
            assertFalse(prompt.isShowing());
            // The stub answers the download with its single status and body, which is not a
            // package, so the download fails with this toast.
            await(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.requests.get(1).startsWith("GET /eqx-release.apk"));
            assertFalse(progress.isShowing());
            // Kept where no other app can replace it after the signature check.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), Configuration.UPDATE_APKNAME).exists());
            // Storage is mounted, yet nothing is written to it.
            assertFalse(new File(Environment.getExternalStorageDirectory(), Configuration.UPDATE_APKNAME).exists());
        }
    }

    @Test
    public void laterClosesThePromptAndASecondTapDoesNoHarm() throws Exception {
        try (Host.Server server = new Host.Server(200, NEWER)) {
            Dialog prompt = promptFrom(server);
            View later = prompt.findViewById(R.id.nft_dlg_custom_cancel);
            assertEquals("稍后更新", ((TextView) later).getText().toString());
            later.performClick();
            assertFalse(prompt.isShowing());
            // A tap on the closed prompt's button sends nothing; the check stays the only request.
            later.performClick();
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void aDownloadThatFindsNothingIsReportedAsTimeout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (Host.Server server = new Host.Server(200, NEWER)) {
            Dialog prompt = promptFrom(server);
            // Changed after the check has been answered, so only the download gets the 404, which
            // is reported as a network timeout.
            server.status = 404;
            prompt.findViewById(R.id.nft_dlg_custom_ok).performClick();
            await(() -> "网络超时，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void anEqualVersionShowsNothingAndTheCheckRunsOnceAProcess() throws Exception {
        // With a verName of 1.0 no prompt may appear.
        try (Host.Server server = new Host.Server(200, NEWER.replace("1.10", "1.0"))) {
            reset(true, false);
            Configuration.UPDATE_CHECKURL = server.url("/version.php");
            MainActivity main = startMain(null);
            loaded(home());
            ImageView image = (ImageView) ((FrameLayout) main.findViewById(R.id.guide_screen)).getChildAt(1);
            // Nine clicks take the guide through its images and end it, as in MainScreenTest,
            // before the check request is awaited.
            for (int i = 0; i < 9; i++) {
                image.performClick();
            }
            await(() -> server.requests.size() == 1);
            shadowMainLooper().idle();
            // No dialog has been shown at all in this process.
            assertEquals(null, ShadowDialog.getLatestDialog());

            startMain(null);
            loaded(home());
            // Waits past the 4 s delay, so a check started by this second start would already have
            // reached the stub.
            Thread.sleep(4500);
            shadowMainLooper().idle();
            assertEquals(1, server.requests.size());
        }
    }

    /** The main UI, once the prompt that the server's version asks for shows. */
    private static Dialog promptFrom(Host.Server server) throws Exception {
        // As MainScreenTest shows, this reset gives a start where the home load ends the splash
        // without the guide.
        reset(true, true);
        Configuration.UPDATE_CHECKURL = server.url("/version.php");
        Configuration.UPDATE_DOWNURL = server.url("/eqx-release.apk");
        startMain(null);
        loaded(home());
        // The prompt comes about 4 s after the main UI, so the test polls for it instead of
        // asserting at once.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
