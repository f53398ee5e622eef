/*
 * Intercepts every URL the page tries to load and treats marker substrings such as "network:",
 * "goback:" or "video:" as commands from the page's JavaScript, routing them to the host activity,
 * storage or the WebView stack. Replies reach the page as javascript:SylebexUtil.callback(key,
 * ...), where key is the text after the first colon. The host activity's runtime type decides
 * which commands apply, and a SylebexWebView animation flag blocks most of them during a
 * transition. A URL that matches no command opens in a new stacked view.
 */
package com.sylebex.webapp.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sylebex.eqx.NoticeActivity;
import com.sylebex.eqx.utils.Configuration;
import com.sylebex.http.DomainCross;
import com.sylebex.http.NetworkState;
import com.sylebex.webapp.utils.CacheTool;
import com.sylebex.webapp.utils.Global;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SylebexWebClient extends WebViewClient
{

    /**
     * Host activity; its runtime type picks which commands apply, and several handlers cast it to
     * that type.
     */
    private Activity activity;

    public SylebexWebClient(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Always returns true, so the WebView never loads a URL itself. Commands match by substring,
     * and the first test that matches wins.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        Log.i("shouldOverrideUrl", url);
        // These queries and the network query below come before the animation guard, so they are
        // answered even during a transition.
        if (activity instanceof UploadImageActivity)
        {
            if (url.contains("getversion:")) return getAppVersion(webview, url);
            if (url.contains("checkversion:")) return checkAppVersion(webview, url);
            if (url.contains("upgrade:")) return appUpgrade();
        }
        if (url.contains("network:")) return getNetworkState(webview, url);

        // While a transition runs, every other URL is swallowed: nothing happens and true is
        // returned.
        if (((SylebexWebView) webview).getAnimRunState()) {
            Log.i("animation", "running");
            return true;
        }


        if(url.contains("tonotice:")){

            return openNotice(webview,url);

        }

        if (activity instanceof UploadImageActivity)
        {
            if (url.contains("opencamera:"))
            {
                ((UploadImageActivity) activity).openCamera();
                return true;
            }
            if (url.contains("tocomment:"))
            {
                // params[0] is the decoded text before '?', or null when there is none, and it
                // selects the two-argument showComment.
                String[] params = analyzeParams(url);
                if (params[0] != null)
                    ((UploadImageActivity) activity).showComment(params[1], params[0]);
                else
                    ((UploadImageActivity) activity).showComment(params[1]);
                return true;
            }
        }
        if (activity instanceof NoticeActivity && (url.contains("goback;") || url.contains("goback:")))
        {
            activity.finish();
            return true;
        }

        if (activity instanceof VideoScreenActivity)
        {
            if (url.contains("fullscreen:"))
                return setScreen(url);
            if (url.contains("goback;") || url.contains("goback:"))
            {
                activity.finish();
                return true;
            }
        }

        if (url.contains("video:"))
        {
            return startToVideoView(url);
        }

        // Both "goback;" and "goback:" reach onGoback, which takes an argument only after a colon.
        if (url.contains("goback;"))
            return onGoback(webview, url);

        if (url.contains("goback:"))
            return onGoback(webview, url);

        if (url.contains("return:"))
            return onReturn(webview,url);

        if (url.contains("update:")) {
            return onUpdate(webview);
        }

        if(url.contains("home;")){

            return onHome(webview);
        } if(url.contains("exsit")){

            return exits();

        }else if(url.contains("Toast")){

            try {
                return ToastInActivity(url);
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                return true;
            }

        }else if(url.contains("Screenshot")){

           return shootToServer();
        }


        ((SylebexWebView)webview).setAnimRunState(true);
        ((SylebexWebView) webview).addWebView(url);

        return true;
    }

    @Override
    public void onReceivedError(WebView wb, int errorCode, String description, String failingUrl) {
        // Replaces any failed page with the bundled false.html asset.
        wb.loadUrl("file:///android_asset/false.html");
    }

    /**
     * Returns the text between the first and second colon: "network:cb1" gives "cb1", and a URL
     * without a colon gives "".
     */
    private String getUrlParam(String url)
    {
        String[] urls = url.split(":");
        if (urls.length > 1)
            return urls[1];
        return "";
    }

    /**
     * Splits the text after the first colon at '?': "tocomment:a%20b?42" gives {"a b", "42"}.
     * Without exactly one '?', the first element is null and the second is the whole text; without
     * a colon the result is {null, ""}.
     */
    private String[] analyzeParams(String url)
    {
        String params = null;
        String urls[] = url.split(":");
        if (urls.length > 1)
        {
            String[] temp = urls[1].split("[?]");
            if (temp.length == 2) {
                try {
                    params = URLDecoder.decode(temp[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    params = temp[0];
                }
                urls[1] = temp[1];
            }
        }
        else
            return new String[]{null, ""};
        return new String[]{params, urls[1]};
    }


    private boolean openNotice(WebView webView,String url){

        // The id must be a decimal integer; otherwise parseInt throws NumberFormatException out of
        // this handler.
        int msgId = Integer.parseInt(getUrlParam(url));
        Intent noticeIntent = new Intent(activity, NoticeActivity.class);
        noticeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        noticeIntent.putExtra(Configuration.FIELD_MSG_ID, msgId);
        activity.startActivity(noticeIntent);

        return true;
    }


    /**
     * Passes 1 when connected and 0 when not; with an empty key nothing is sent.
     */
    private boolean getNetworkState(WebView webView, String url)
    {
        final String key = getUrlParam(url);
        if (!key.equals(""))
        {
            if (NetworkState.isNetworkConnected(activity))
                webView.loadUrl("javascript:SylebexUtil.callback('" + key + "', 1)");
            else
                webView.loadUrl("javascript:SylebexUtil.callback('" + key + "', 0)");
        }

        return true;
    }

    /**
     * Sends 1 with an empty string when the activity reports no version, and otherwise 0 with the
     * version.
     */
    private boolean getAppVersion(final WebView webView, String url)
    {
        final String key = getUrlParam(url);
        if (!key.equals(""))
        {
            String version = ((UploadImageActivity) activity).getVersion();
            if (version.equals(""))
                webView.loadUrl("javascript:SylebexUtil.callback('" + key + "', 1, '')");
            else
                webView.loadUrl("javascript:SylebexUtil.callback('" + key + "', 0, '" + version + "')");
        }
        return true;
    }

    /**
     * Whatever thread calls back, runOnUiThread moves the loadUrl onto the UI thread, which is why
     * the WebView's context is cast to Activity.
     */
    private boolean checkAppVersion(final WebView webView, String url)
    {
        final String key = getUrlParam(url);
        if (!key.equals(""))
        {
            ((UploadImageActivity) activity).checkUpgrade(new CheckUpgradeCallback()
            {
                @Override
                public void run(final String current, final String newest, final boolean canUpgrade)
                {
                    ((Activity) webView.getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String sign = "false";
                            String errCode = "0";
                            if (canUpgrade)
                                sign = "true";
                            // A null newest version yields errCode 1; the object still carries all
                            // three fields quoted as strings, so null appears as 'null'.
                            if (newest == null)
                                errCode = "1";
                            webView.loadUrl("javascript:SylebexUtil.callback('" + key + "', " + errCode + ", {'current':'" + current + "','newest':'" + newest + "','upgrade':'" + sign + "'})");
                        }
                    });
                }
            });
        }
        return true;
    }

    private boolean appUpgrade()
    {
        ((UploadImageActivity) activity).upgrade();
        return true;
    }


    /**
     * Only the parameters "true" and "false" change the mode; anything else is ignored.
     */
    private boolean setScreen(String url){

        String param =getUrlParam(url);
        if(!param.equals("")){

            if(param.equals("true")){

                ((VideoScreenActivity)activity).setFullScreen(true);

            }
            if(param.equals("false")){

                ((VideoScreenActivity)activity).setFullScreen(false);

            }

        }

        return true;
    }

    /**
     * Passes only the text between the first and second colon to the video screen as
     * "urlSearchParam".
     */
    private boolean startToVideoView(String url){

        String params="";
        String[] urls = url.split(":");
        if (urls.length > 1)
            params = urls[1];

        Intent videoIntent = new Intent(activity, VideoScreenActivity.class);
        videoIntent.putExtra("urlSearchParam", params);	// 传递地址参数
        activity.startActivity(videoIntent);

        return true;
    }

    private boolean onHome(WebView webview){

        activity.finish();
        return true;

    }

    // Counts this process's screenshots, so each one gets a file of its own.
    private static int screenshotCount=0;

    /**
     * Saves the screenshot to external storage, named by the activity's toString plus the counter.
     * The counter advances only after a successful save, so a failed save reuses its number.
     */
    private boolean shootToServer(){

        Bitmap b=takeScreenShot(activity);
        try {
            saveLocalFile(activity, activity.toString()+screenshotCount, b);
            Log.i("image_src", activity.toString()+screenshotCount);
            screenshotCount = screenshotCount+1;
        }catch (IOException e){

            e.printStackTrace();

        }
        return true;

    }


    /**
     * Captures the decor view's drawing cache and crops off the status bar: on a 1080x1920 display
     * with a 75-pixel frame top, the result starts at y 75 and is 1080x1845.
     */
    private static Bitmap takeScreenShot(Activity activity)
    {

        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();


        Bitmap b1 = view.getDrawingCache();


        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        System.out.println(statusBarHeight);

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);

        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, point.x, point.y - statusBarHeight);
        view.destroyDrawingCache();

        return b;
    }

    public static String getSDPath() throws IOException {
        File sdDir = null;

        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if(sdCardExist){

            sdDir=Environment.getExternalStorageDirectory();
        } else {
            throw new IOException("external storage not mounted");
        }

        return sdDir.toString();
    }

    /**
     * Writes the bitmap as JPEG at quality 80 into a subfolder of external storage, creating the
     * folder if needed; the stream is closed in finally even when compression throws.
     */
    public void saveLocalFile(Activity activity,String name, Bitmap b) throws IOException {

        String path = getSDPath()+"/yuedong/";
        File dirFile = new File(path);
        if(!dirFile.exists()){
            dirFile.mkdir();
        }
        File myCaptureFile = new File(path+name+".jpg");

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 80, bos);

            bos.flush();
        } finally {
            bos.close();
        }

    }


    private boolean ToastInActivity(String url) throws UnsupportedEncodingException{

        String decodedUrl = URLDecoder.decode(url, "UTF-8");
        String message = decodedUrl.replace("file:///android_asset/Toast?message=","");

        Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Marks the user as logged out: setup makes sure the store is open, and putting null removes
     * each credential key, written synchronously by commit.
     */
    private boolean exits(){


        //用户登出网页的登出标记
        CacheTool.setup(activity);
        CacheTool.setCache("yuedong.username", null);
        CacheTool.setCache("yuedong.password", null);

        return true;
    }

    /**
     * 刷新某个页面
     */
    public boolean onUpdate(final WebView wb,final String url) {

        Thread thread = new Thread(){
            public void run(){
                final String theUrl = url.replace("update:", "");
                final String file_path = theUrl.replace("file:///android_asset/", "");
                final String file_url = Global.debugHtmlUIUrl + file_path;
                final String html = DomainCross.getFile(file_url);

                wb.post(new Runnable() {
                    @Override
                    public void run() {
                        // Based on the server it came from, so the fetched page gets no access to local files.
                        wb.loadDataWithBaseURL(file_url, html, "text/html; charset=UTF-8", "UTF-8", theUrl);
                    }
                });
            }
        };
        thread.start();

        return true;
    }

    /**
     * Does the same reload for the page currently shown, run through ThreadPoolManager, and calls
     * destroyPreload before loading.
     */
    public boolean onUpdate(final WebView wb) {

        final String url = wb.getUrl();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final String theUrl = url.replace("update:", "");
                final String file_path = theUrl.replace("file:///android_asset/", "");
                final String file_url = Global.debugHtmlUIUrl + file_path;
                final String html = DomainCross.getFile(file_url);


                wb.post(new Runnable() {
                    @Override
                    public void run() {
                        ((SylebexWebView) wb).destroyPreload();
                        // Based on the server it came from, so the fetched page gets no access to local files.
                        wb.loadDataWithBaseURL(file_url, html, "text/html; charset=UTF-8", "UTF-8", theUrl);
                    }
                });
            }
        };

        ThreadPoolManager.submit(runnable);

        return true;

    }



    /**
     * Goes back in this view, then calls window.ongoback on the view just below the top of
     * webViewList, or on the first view when the list holds fewer than two; an empty list makes
     * get(0) throw.
     */
    private boolean onGoback(final WebView wb,String url){

        wb.goBack();

        /*
         通知上一个页面的 ongoback 回调
          */
        SylebexWebView backView;

        if (SylebexWebView.webViewList.size() >= 2) {

            backView = SylebexWebView.webViewList.get(SylebexWebView.webViewList.size() - 2);

        } else {

            backView = SylebexWebView.webViewList.get(0);

        }

        // The argument is the text between the first and second colon, quoted into JavaScript:
        // "goback:saved" calls ongoback('saved').
        String[] params = url.split(":");
        String s = "";
        if (params.length > 1) s = params[1];
        Log.i("onGoback", "javascript:if(window.ongoback)window.ongoback('" + s + "')");
        backView.loadUrl("javascript:if(window.ongoback)window.ongoback('" + s + "');");

        return true;

    }

    private boolean onReturn(WebView wb, String url) {

        String s = url.replace("return:", "");

        SylebexWebView w = (SylebexWebView) wb;

        w.animationDirect = -1;
        w.loadUrl("file:///android_asset/" + s);

        return true;


    }



}
