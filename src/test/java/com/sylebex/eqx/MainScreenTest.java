/*
 * Starts MainActivity under Robolectric through the Host helpers and checks how its start screens
 * give way. The splash leaves once the home page reports its load, or after ten seconds. A first
 * run shows a three-page pager instead, and the nine-image guide follows it. A push-message intent
 * waits for the home load and is then passed to the page. prefs() reads back the had_run and
 * had_read flags that finished steps store.
 */
package com.sylebex.eqx;

import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.loaded;
import static com.sylebex.eqx.Host.reset;
import static com.sylebex.eqx.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen's start: splash, first-run pages and guide.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void onlyDefineHtmlsLoadLeavesTheSplashAndOpensThePendingNotice() throws Exception {
        reset(true, true);
        // The push command and msgId 5 are held until the home page loads, and then become the
        // onOpenNotice(5) call asserted below.
        MainActivity main = startMain(new Intent().putExtra("command", "RECEIVE_PUSH_MESSAGE").putExtra("msgId", 5));
        View splash = main.findViewById(R.id.splash_screen);

        // A load broadcast for another page, list.html, must leave the splash up; only the home
        // page's load removes it.
        main.sendBroadcast(new Intent("com.sylebex.eqx.WEBVIEW_LOADED_SHOW").putExtra("pageUrl", "file:///android_asset/list.html"));
        // Idling the main looper delivers the broadcast before the visibility is checked.
        shadowMainLooper().idle();
        assertEquals(View.VISIBLE, splash.getVisibility());

        loaded(home());
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.guide_screen_container).getVisibility());
        assertEquals("javascript:window.onOpenNotice(5)", lastUrl(home()));

        // a notice broadcast without the push command opens nothing
        main.sendBroadcast(new Intent("com.sylebex.eqx.ACTION_UDB_OPEN_NOTICE").putExtra("msgId", 6));
        // The last URL is unchanged, so the notice for msgId 6 was never sent to the page.
        shadowMainLooper().idle();
        assertEquals("javascript:window.onOpenNotice(5)", lastUrl(home()));
    }

    @Test
    public void theSplashGoesAfterTenSecondsWithoutTheLoad() throws Exception {
        reset(true, true);
        MainActivity main = startMain(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_screen).getVisibility());
        // With no load reported, the ten-second timer alone hides the splash.
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, main.findViewById(R.id.splash_screen).getVisibility());
    }

    @Test
    public void firstRunShowsTheStartPagesUntilTheLastIsClicked() throws Exception {
        reset(false, false);
        MainActivity main = startMain(null);
        ViewGroup splash = (ViewGroup) main.findViewById(R.id.splash_screen);
        ViewPager pager = (ViewPager) splash.getChildAt(0);
        // On a first run the splash's first child is a pager of three start pages.
        assertEquals(3, pager.getAdapter().getCount());

        loaded(home());
        // Eleven seconds after the home load, past the splash timeout, the start pages still stay
        // and had_run is still unset.
        shadowMainLooper().idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(0, prefs().getInt("had_run", 0));

        // Jumps to the last page without animation; idling lets the pager lay that page out.
        pager.setCurrentItem(2, false);
        shadowMainLooper().idle();
        // ViewPager's child order need not match page order, so each child with a click listener
        // is clicked instead of a fixed index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_screen_container).getVisibility());
        // The click on the last page both shows the guide and stores had_run as 1.
        assertEquals(1, prefs().getInt("had_run", 0));
    }

    @Test
    public void theGuideShowsNineImagesAndTheLastClickEndsIt() throws Exception {
        reset(true, false);
        MainActivity main = startMain(null);
        loaded(home());
        ScrollView guide = (ScrollView) main.findViewById(R.id.guide_screen_container);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide's picture is the second child of the guide_screen frame.
        ImageView image = (ImageView) ((FrameLayout) main.findViewById(R.id.guide_screen)).getChildAt(1);
        int[] images = {R.mipmap.guide_1, R.mipmap.guide_2, R.mipmap.guide_3, R.mipmap.guide_4, R.mipmap.guide_5,
                R.mipmap.guide_6, R.mipmap.guide_7, R.mipmap.guide_8, R.mipmap.guide_9};
        // Each pass checks which resource the drawable came from and then clicks to advance; after
        // the ninth click the guide hides and had_read becomes 1.
        for (int i = 0; i < 9; i++) {
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            image.performClick();
            shadowMainLooper().idle();
        }
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(1, prefs().getInt("had_read", 0));
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppSystemData", Context.MODE_PRIVATE);
    }
}
