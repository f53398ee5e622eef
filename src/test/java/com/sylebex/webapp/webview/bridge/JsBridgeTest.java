/*
 * Drives the page-to-native bridge end to end: each test starts the main UI, then the private call
 * helper builds the JSON message the injected script would send and passes it to the home view's
 * chrome client onJsPrompt, returning the string the prompt result was confirmed with. Tests check
 * that answer, either result or error JSON, and the effects the bridge leaves behind: toasts,
 * dialogs, stored values, preloaded views in the document container, and javascript: URLs loaded
 * back into the page. Only the post test uses a Host.Server, pointing the global server URL at it
 * so its requests and replies can be asserted.
 */
package com.sylebex.webapp.webview.bridge;

import static com.sylebex.eqx.Host.await;
import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.mainUi;
import static com.sylebex.eqx.Host.open;
import static com.sylebex.eqx.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylebex.eqx.Host;
import com.sylebex.eqx.MainActivity;
import com.sylebex.eqx.R;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.SylebexWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Page script calling SylebexApp: each call goes through onJsPrompt as the injected script sends
 * it, {"method", "types", "args"}, and the prompt's answer is what the script gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void theLoadedPageGetsTheBridgeAndOverloadsAreToldApartByType() throws Exception {
        mainUi();
        // The bridge is injected by evaluating script on the home view, so the last evaluated
        // script must define window.SylebexApp with one stub per method that forwards its
        // arguments to call.
        String script = shadowOf(home()).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.SylebexApp={"));
        assertTrue(script.contains("toast:function(){return call('toast',arguments);}"));
        assertEquals("file:///android_asset/define.html", home().getUrl());

        // The types array picks the overload: one string gives the short toast, string plus number
        // the long one, and a call with nothing to return answers {"result":null}.
        assertEquals("{\"result\":null}", call(home(), "toast", "[\"string\"]", "[\"hi\"]"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        call(home(), "toast", "[\"string\",\"number\"]", "[\"long\",1]");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // A boolean argument reaches alert and is shown as the text "true".
        call(home(), "alert", "[\"boolean\"]", "[true]");
        assertEquals("true", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void valuesThePageStoresComeBack() throws Exception {
        MainActivity main = mainUi();
        call(home(), "set_catch", "[\"string\",\"string\"]", "[\"city\",\"杭州\"]");
        assertEquals("{\"result\":\"杭州\"}", call(home(), "get_catch", "[\"string\"]", "[\"city\"]"));

        call(home(), "setUser", "[\"string\",\"string\"]", "[\"username\",\"li\"]");
        assertEquals("{\"result\":\"li\"}", call(home(), "getUser", "[\"string\"]", "[\"username\"]"));
        // Asking for nickname answers with the stored username as well, while a key never set
        // gives an empty string rather than null.
        assertEquals("{\"result\":\"li\"}", call(home(), "getUser", "[\"string\"]", "[\"nickname\"]"));
        assertEquals("{\"result\":\"\"}", call(home(), "getUser", "[\"string\"]", "[\"age\"]"));

        // getIMSI answers with the subscriber id of the telephony service, so the shadow's value
        // is what comes back.
        shadowOf(main.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        assertEquals("{\"result\":\"460001234567890\"}", call(home(), "getIMSI", "[]", "[]"));
    }

    @Test
    public void alerttipShowsTheDialogWithItsOkButtonOnly() throws Exception {
        mainUi();
        call(home(), "alerttip", "[\"string\"]", "[\"已保存\"]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("已保存", ((TextView) dialog.findViewById(R.id.nft_dlg_custom_title)).getText().toString());
        // alerttip hides the cancel button, so only OK remains, and clicking it dismisses the
        // dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.nft_dlg_custom_cancel).getVisibility());
        dialog.findViewById(R.id.nft_dlg_custom_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPreloadedPageIsReusedByItsLink() throws Exception {
        MainActivity main = mainUi();
        ViewGroup document = (ViewGroup) main.findViewById(R.id.web_document);
        // Two links joined by a semicolon are preloaded, after which the container holds three
        // children.
        call(home(), "preload", "[\"string\"]", "[\"list.html;detail.html\"]");
        assertEquals(3, document.getChildCount());

        // Opening a preloaded link brings back its existing view rather than adding one: the count
        // stays three, the top view is the preloaded one at index 2, and onShowPreload is called
        // on it.
        open(home(), "file:///android_asset/list.html");
        SylebexWebView page = top();
        assertTrue(page.isPreloadView());
        assertEquals(page, document.getChildAt(2));
        assertEquals(3, document.getChildCount());
        assertEquals("javascript:if(window.onShowPreload && typeof window.onShowPreload=='function')window.onShowPreload();",
                lastUrl(page));
    }

    @Test
    public void aCallThatMatchesNoMethodIsAnsweredWithAnError() throws Exception {
        mainUi();
        assertEquals("{\"error\":\"no method nope(string)\"}", call(home(), "nope", "[\"string\"]", "[\"x\"]"));
        // The error names the method with the types it was called with, so toast(number) fails
        // although toast exists for other type lists.
        assertEquals("{\"error\":\"no method toast(number)\"}", call(home(), "toast", "[\"number\"]", "[1]"));
    }

    @Test
    public void postSendsTheFieldsAndAnswersWithTheJsonOrAnError() throws Exception {
        try (Host.Server server = new Host.Server(200, " {\"ok\":1,\"rate\":\"50%\"}\n")) {
            mainUi();
            // The path in the first argument is appended to this global server URL, as the
            // recorded request line shows.
            Global.SERVER_URL = server.url("");
            // The object's fields are sent form-encoded in UTF-8, so 李 becomes %E6%9D%8E; the
            // third argument is the tag handed back to the callback.
            call(home(), "post", "[\"string\",\"string\",\"string\"]", "[\"/api/login\",\"{\\\"name\\\":\\\"李\\\",\\\"age\\\":3}\",\"login\"]");
            // The reply arrives asynchronously, so the test waits until a javascript:Http. URL has
            // been loaded.
            await(() -> lastUrl(home()).startsWith("javascript:Http."));
            // loadUrl percent-decodes the script, so a '%' of the data goes as %25.
            assertEquals("javascript:Http.post_callback(\"login\",{\"ok\":1,\"rate\":\"50%25\"})", lastUrl(home()));
            assertEquals("POST /api/login\napplication/x-www-form-urlencoded; charset=UTF-8\nname=%E6%9D%8E&age=3",
                    server.requests.get(0));

            // A body that is not JSON gives error code 1 with a message instead of the callback.
            server.body = "ok";
            call(home(), "post", "[\"string\",\"string\",\"string\"]", "[\"/api/login\",\"{}\",\"login\"]");
            await(() -> lastUrl(home()).startsWith("javascript:Http.post_error"));
            assertEquals("javascript:Http.post_error(1,'json parse error')", lastUrl(home()));

            // With the server unreachable the failure is reported with code 2; only that prefix is
            // awaited.
            Global.SERVER_URL = Host.NOWHERE;
            call(home(), "post", "[\"string\",\"string\",\"string\"]", "[\"/api/login\",\"{}\",\"login\"]");
            await(() -> lastUrl(home()).startsWith("javascript:Http.post_error(2"));
        }
    }

    /**
     * types and args must already be JSON array text, since they are spliced in as is, and method
     * is quoted without escaping. The one-element array lets the lambda keep the confirmed string,
     * and answer stays null if the result is never confirmed.
     */
    private static String call(WebView view, String method, String types, String args) {
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
        String message = "{\"method\":\"" + method + "\",\"types\":" + types + ",\"args\":" + args + "}";
        assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, "", result));
        return answer[0];
    }
}
