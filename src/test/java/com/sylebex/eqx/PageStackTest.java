/*
 * Drives the home SylebexWebView of MainActivity with link URLs through Host.open and checks the
 * page stack that results. SylebexWebView.webViewList holds the open pages, home first.
 * web_document only gains a pushed page once that page reports its load, and closing a page takes
 * effect after a delay, so tests idle a second before counting. Back presses close the comment box
 * first, then pop pages, and then need a second press to leave.
 */
package com.sylebex.eqx;

import static com.sylebex.eqx.Host.await;
import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.loaded;
import static com.sylebex.eqx.Host.mainUi;
import static com.sylebex.eqx.Host.open;
import static com.sylebex.eqx.Host.reset;
import static com.sylebex.eqx.Host.startMain;
import static com.sylebex.eqx.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylebex.eqx.customview.HeadLayout;
import com.sylebex.webapp.webview.SylebexWebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The page stack, back and the comment box.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    @Test
    public void aLinkPushesAPageAndTheHomeUrlCollapsesTheStack() throws Exception {
        MainActivity main = mainUi();
        ViewGroup document = (ViewGroup) main.findViewById(R.id.web_document);
        assertTrue(open(home(), "file:///android_asset/list.html"));
        SylebexWebView page = top();
        // The link pushes a second page, so the static list holds home plus this one.
        assertEquals(2, SylebexWebView.webViewList.size());
        assertEquals("file:///android_asset/list.html", lastUrl(page));
        // Until it loads, the new page carries a HeadLayout header and stays out of web_document.
        assertTrue(page.getChildAt(0) instanceof HeadLayout);
        assertEquals(1, document.getChildCount());

        // Its load adds it to web_document after home and removes the header.
        loaded(page);
        assertEquals(page, document.getChildAt(1));
        assertEquals(0, page.getChildCount());

        // A link to define.html counts as the home URL even with a fragment. Home is told to
        // reload at once, and a second later the pushed page is removed from the list and the
        // layout and is destroyed.
        open(page, "file:///android_asset/define.html#top");
        assertEquals("javascript:if(window.nreload)window.nreload();", lastUrl(home()));
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, SylebexWebView.webViewList.size());
        assertEquals(1, document.getChildCount());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void backClosesTheCommentBoxThenPopsAPageThenExitsOnTwoPressesWithin3s() throws Exception {
        MainActivity main = mainUi();
        View box = main.findViewById(R.id.comment_widget);
        // tocomment: with only a callback name opens the comment box, which the first back closes
        // before any page is popped.
        open(home(), "tocomment:onComment");
        back(main);
        assertEquals(View.GONE, box.getVisibility());

        open(home(), "file:///android_asset/list.html");
        loaded(top());
        back(main);
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, SylebexWebView.webViewList.size());
        // A pop by back calls ongoback with an empty argument, where goback: passes its own text.
        assertEquals("javascript:if(window.ongoback)window.ongoback('');", lastUrl(home()));

        // Closed before its header's fade.
        open(home(), "file:///android_asset/list.html");
        // Full progress before any load report starts the header's fade; back must still pop the
        // page.
        shadowOf(top()).getWebChromeClient().onProgressChanged(top(), 100);
        back(main);
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, SylebexWebView.webViewList.size());

        // With only home left, the first back just shows this toast.
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // After three full seconds the next press counts as a first press again: a second toast
        // and no activity started. The press right after that starts the home screen and kills the
        // process.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        back(main);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void gobackReturnAndHomeLinksAndAStartAfterHome() throws Exception {
        reset(true, true);
        // Built through a controller instead of startMain, so the finished activity can be paused,
        // stopped and destroyed before the next start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        loaded(home());
        open(home(), "file:///android_asset/list.html");
        SylebexWebView page = top();
        loaded(page);
        // return: loads the named asset into the same page instead of pushing a new one.
        open(page, "return:detail.html");
        assertEquals("file:///android_asset/detail.html", lastUrl(page));

        open(page, "goback:saved");
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, SylebexWebView.webViewList.size());
        assertEquals("javascript:if(window.ongoback)window.ongoback('saved');", lastUrl(home()));

        // home; finishes the activity; the later start must then find only its own home page in
        // the static list.
        open(home(), "home;");
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();

        startMain(null);
        loaded(home());
        assertEquals(1, SylebexWebView.webViewList.size());
        assertTrue(open(home(), "update:"));
    }

    @Test
    public void theCommentBoxShowsItsHintAndPublishesEscapedText() throws Exception {
        MainActivity main = mainUi();
        View box = main.findViewById(R.id.comment_widget);
        EditText input = (EditText) main.findViewById(R.id.comment_input);
        open(home(), "tocomment:%E8%AF%B4%E7%82%B9%E4%BB%80%E4%B9%88?onComment");
        assertEquals(View.VISIBLE, box.getVisibility());
        // The percent-encoded text before ? becomes the decoded hint, and the part after it is the
        // callback name.
        assertEquals("说点什么", input.getHint().toString());
        assertTrue(input.hasFocus());

        input.setText("it's\r\n\\ok");
        main.findViewById(R.id.comment_publish).performClick();
        // The text it's, CR, LF, backslash, ok is escaped for a single-quoted script string: the
        // quote becomes \', CR and LF become \r and \n, and the backslash is doubled.
        assertEquals("javascript:comment_callback('onComment','it\\'s\\r\\n\\\\ok');", lastUrl(home()));
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void blankTextStaysInTheBoxAndTheOverlayClosesIt() throws Exception {
        MainActivity main = mainUi();
        View box = main.findViewById(R.id.comment_widget);
        EditText input = (EditText) main.findViewById(R.id.comment_input);
        open(home(), "tocomment:onComment");
        // Without a ? part the box has no hint at all, not an empty one.
        assertNull(input.getHint());

        input.setText(" \n ");
        main.findViewById(R.id.comment_publish).performClick();
        // Text of only spaces and a line break counts as empty: comment_empty gets the callback
        // name and the box stays open.
        assertEquals("javascript:comment_empty('onComment');", lastUrl(home()));
        assertEquals(View.VISIBLE, box.getVisibility());

        main.findViewById(R.id.comment_overlay).performClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    private static void back(MainActivity main) {
        // Each press must be reported as handled, or the test fails at that press.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
