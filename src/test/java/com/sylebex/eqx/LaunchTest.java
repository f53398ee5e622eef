/*
 * Runs one cold start under Robolectric. The launcher intent carries push extras, and
 * LoadingActivity forwards them to MainActivity and broadcasts a notice. MainActivity is then
 * built by hand from the forwarded intent, and its page's load is reported. The test prints the
 * screen state before and after the load. It then asserts that the splash is gone, that the web
 * view is in the layout and that the page was told to open the notice.
 */
package com.sylebex.eqx;

import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (README): the launcher intent, as a push notification sends it, starts
 * LoadingActivity, which starts MainActivity; define.html's load is reported as a WebView would,
 * and what the screen shows is printed before and after it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsMainWithThePushExtras() throws Exception {
        // The run and guide flags are both set, so neither the first-run pages nor the guide stand
        // in the way.
        reset(true, true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sylebex.eqx")
                .putExtra("command", "RECEIVE_PUSH_MESSAGE").putExtra("msgId", 7);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();

        // getNextStartedActivity hands back the intent that LoadingActivity started without
        // launching anything, which is why MainActivity is built from it below.
        Intent started = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("RECEIVE_PUSH_MESSAGE", started.getStringExtra("command"));
        assertEquals(7, started.getIntExtra("msgId", -1));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the one sent during this start.
        Intent notice = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.sylebex.eqx.ACTION_UDB_OPEN_NOTICE", notice.getAction());
        assertEquals(7, notice.getIntExtra("msgId", -1));
        assertTrue(loading.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        print("MainActivity started", main);
        WebView page = home();
        // Robolectric's WebView loads nothing, so a finished load is reported by calling
        // onProgressChanged with 100 directly.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        System.out.println("define.html reported loaded: " + page.getUrl());
        // Running the main looper carries out the work the load posted, which the assertions below
        // depend on.
        shadowMainLooper().idle();
        print("after the load", main);

        assertEquals(View.GONE, main.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(page, ((ViewGroup) main.findViewById(R.id.web_document)).getChildAt(0));
        // The msgId of 7 from the push extras reaches the page as the argument of onOpenNotice.
        assertEquals("javascript:window.onOpenNotice(7)", lastUrl(page));
    }

    private static void print(String when, MainActivity main) {
        ViewGroup document = (ViewGroup) main.findViewById(R.id.web_document);
        // This only prints; the screen state it shows is not asserted.
        System.out.println("== " + when + ": splash " + shown(main, R.id.splash_screen)
                + ", guide " + shown(main, R.id.guide_screen_container)
                + ", page " + (document.getChildCount() > 0 ? "shown" : "not in the layout yet")
                + ", last URL given to the page: " + lastUrl(home()));
    }

    private static String shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
