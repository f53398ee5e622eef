/*
 * Keeps a stack of full-screen web pages in the static webViewList, where index 0 is the home page
 * and the last entry is the page on top, all sharing one ViewGroup set by initByLayout. addWebView
 * does one of three things: it returns to the home page and trims everything above it, it reuses a
 * preloaded view keyed by URL, or it creates a new view with a header. The chrome client attaches
 * a page to the layout and drops its header once loading reaches 100. Removal is driven by slide
 * animations: only the end of a closing slide pops and destroys a page, and a trim scheduled by
 * setBringHistory also runs at the end of a slide. Every view that shows, closes, attaches or
 * preloads pages needs initByLayout called first.
 */
package com.sylebex.webapp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sylebex.eqx.customview.HeadLayout;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.bridge.InjectedChromeClient;
import com.sylebex.webapp.webview.bridge.SylebexJsInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"})
public class SylebexWebView extends WebView {

    // Set to true once the view is added to the layout, so that addToLayout adds it at most once.
    // Preload views set it at creation because they are added straight away.
    private boolean viewInLayout = false;
    // When false, the entering slide runs from 0 to 0, so the page appears without moving, though
    // the 260 ms listener still fires.
    private boolean enterAnim = true; // 进入是否动画
    private boolean closeAnim = true; // 关闭是否动画

    /**
     * 是否已渲染
     * 认为页面大于某高度为渲染成功
     */
    private boolean isRendered = false;
    private boolean isRenderComplete = false;
    // Created by addHead and nulled by destroy; the delayed task in removeHead checks for null.
    private HeadLayout headLayout = null;
    private Context mainContext; // activity
    // Set by setBringHistory and used once, at the end of this view's next slide, to remove the
    // pages above topHistory.
    private boolean removeHistory = false; // 是否移除层级
    private int topHistory = 0; // 顶部history 索引
    // Static, so one stack is shared by every instance. canGoBack, goBack and getCurrentWebView
    // all read its last entry as the visible page.
    public static  List<SylebexWebView> webViewList = new ArrayList<SylebexWebView>();

    // Keys are page strings as given in the semicolon list, without the asset prefix. The values
    // are views that are already added to the layout.
    private ArrayMap<String, SylebexWebView> preloadViews = null; // preload view data

    private boolean isPreloadView = false;
    // Set only by the preload constructor; getPreloadParent returns null for other views.
    private SylebexWebView parentWebView;


    public SylebexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, no settings or chrome client are set up.
        if (isInEditMode()) {
            return;
        }
        this.mainContext = context;
        initWebView();
    }

    public SylebexWebView(Context context) {
        super(context);
        mainContext = context;
        initWebView();
    }

    // Used for preload children, so that closing one can bring its creator back to the front.
    public SylebexWebView(Context context, SylebexWebView parent) {
        this(context);
        parentWebView = parent;
    }

    /**
     * 销毁所有view
     */
    public static void destroyAllWebView() {
        // Destroys each stacked view before emptying the list, so no destroyed view stays
        // reachable through the stack.
        if (webViewList.size() > 0) {
            for (SylebexWebView w: webViewList) {
                w.destroy();
            }
            webViewList.clear();
        }
    }


    /**
     * 清空webview列表堆栈
     */
    public static void clearListHistory() {
        // Only forgets the views and does not destroy them or remove them from the layout.
        if (webViewList.size() > 0) {
            webViewList.clear();
        }
    }

    /**
     * 添加新的层级
     */
    public static void addListHistory(SylebexWebView w) {
        webViewList.add(w);
    }



    // The container that every page is added to. It is handed to each child made by addWebView or
    // addPreloadView and stays null until initByLayout is called.
    private ViewGroup layout;
    public int animationDirect = 1;



    /**
     * 初始化webView
     */
    private void initWebView() {
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        this.setDrawingCacheEnabled(true);

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true); // 支持js
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 自适应屏幕
        webSettings.setLoadWithOverviewMode(false);
        this.setVerticalScrollbarOverlay(true);
        webSettings.setDisplayZoomControls(false);
        this.setHorizontalScrollBarEnabled(false);// 不关注水平滚动条
        this.setVerticalScrollBarEnabled(false);
        this.setLongClickable(true);

        // The chrome client exposes SylebexJsInterface to page script under the name "SylebexApp", and
        // on full load it attaches the view to the layout.
        this.setWebChromeClient(new CustomChromeClient("SylebexApp", SylebexJsInterface.class));
    }


    /**
     * 由layout 初始化
     */
    public void initByLayout(ViewGroup l) {
        this.layout = l;
    }

    /**
     * 加载下一个页面元素
     */
    public void addWebView(final String url) {
        SylebexWebView w = null;
        if (webViewList.size() > 0 && webViewList.get(0).getUrl() != null) {
            // 判断是否home page，home page 从层级抹除
            String nextUrl = Pattern.compile("\\?.*|#.*$").matcher(url).replaceAll("");
            String homeUrl = webViewList.get(0).getUrl();
            homeUrl = Pattern.compile("\\?.*|#.*$").matcher(homeUrl).replaceAll("");
            if (nextUrl.equals(homeUrl)) {
                // The home view schedules the trim of index 1 and up for the end of its slide-in,
                // then slides in, calls the page's nreload hook if one is defined, and returns
                // without being pushed again.
                webViewList.get(0).setBringHistory(0);
                webViewList.get(0).enableAnim(true, true);
                webViewList.get(0).bringToFront();
                webViewList.get(0).show();
                webViewList.get(0).loadUrl("javascript:if(window.nreload)window.nreload();");
                return;
            }
        }

        w = getPreloadView(url);

        if (w == null) {
            // The activity cast means mainContext must be an Activity. The new view is attached
            // only when its load reaches 100, and the slide set by show plays once it is drawn.
            w = new SylebexWebView(mainContext);
            w.setWebViewClient(new SylebexWebClient((Activity) mainContext));
            w.initByLayout(layout); // init layout
            w.addHead(null);
            w.show();
            w.loadUrl(url);
        } else {
            showPreload(w);
        }
        // Both a new view and a reused preload become the top of the stack.
        webViewList.add(w);
    }


    /**
     * 销毁
     */
    public void destroy() {
        // Preload children are removed and destroyed before super.destroy. Clearing headLayout
        // afterwards makes any pending removeHead task return early.
        this.clearHistory();
        destroyPreload();
        this.removeAllViews();
        super.destroy();
        headLayout = null;
    }

    /**
     * 添加头部元素，同时添加back事件
     * @param listener 事件，如为null 则事件为back
     */
    public void addHead(@Nullable OnClickListener listener) {
        // The header is added as a child of the WebView itself. With a null listener, the back
        // button closes the top page.
        headLayout = new HeadLayout(this.getContext());
        headLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        headLayout.showTitleText(true);
        headLayout.setTitleText(null);
        if (listener == null) {
            listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            };
        }

        headLayout.setButtonBackOnclickListener(listener);
        this.addView(headLayout);
    }


    public void removeHead() {
        if (headLayout != null) {
            // Waits 300 ms, then fades the header and removes it. The Handler is bound to the
            // calling thread, which is the UI thread when this is called from onProgressChanged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page may have been closed, and destroyed, since it loaded.
                    if (headLayout == null) {
                        return;
                    }
                    Animation anim = new AlphaAnimation(1f, 0f);
                    anim.setDuration(200);

                    headLayout.setAnimation(anim);
                    anim.startNow();
                    headLayout.setVisibility(GONE);

                    removeView(headLayout);
                }
            }, 300);
        }
    }

    public SylebexWebView getCurrentWebView() {
        // Returns this view when the stack is empty.
        return webViewList.size() > 0 ? webViewList.get(webViewList.size() - 1) : this;
    }

    public void enableAnim(boolean showAnim, boolean closeAnim) {
        this.enterAnim = showAnim;
        this.closeAnim = closeAnim;
    }

    // A static flag shared by all views. goBack sets it, and the end of any slide from
    // getAnimation(sx, ex, disappear) clears it.
    private static boolean animRunning = false;
    public void setAnimRunState(boolean running) {
        animRunning = running;
    }
    public boolean getAnimRunState() {
        return animRunning;
    }

    // Counts pages in the shared stack, not the browser history: it is true with two or more
    // pages.
    public boolean canGoBack() {
        return webViewList.size() > 1;
    }

    // Slides the top page from 0 to the layout width, off to the right; with closeAnim false it
    // goes from 0 to 0. The page stays in the list until the slide's end listener removes it.
    // closeAnim is read from this view, not from the page that closes.
    public void goBack() {
        if (!webViewList.isEmpty()) {
            SylebexWebView wb = webViewList.get(webViewList.size() - 1);
            wb.startAnimation(wb.getAnimation(0, closeAnim ? layout.getWidth() : 0, true));
            setAnimRunState(true);
        }
    }

    public void goBack(boolean parentReload) {
        goBack();
        if (parentReload) {
            SylebexWebView backView;
            // The closing page is still in the list, so the entry at size - 2 is the page below
            // it. For example, with [home, A, B], B slides out and A gets ongoback; with only
            // [home], home itself gets it.
            if (webViewList.size() >= 2) {
                backView = webViewList.get(webViewList.size() - 2);
            } else {
                backView = webViewList.get(0);
            }
            Log.i("onGoback", "javascript:if(window.ongoback)window.ongoback('')");
            backView.loadUrl("javascript:if(window.ongoback)window.ongoback('');");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Checked on each draw until the content height first exceeds 90, and then no longer
        // checked.
        if (!isRendered) {
            isRendered = getContentHeight() > 90;
            if(!isRenderComplete && isRendered){
                isRenderComplete = true;
            }
        }
    }

    /**
     * 加载时自动添加自己
     */
    public void addToLayout() {
        if (!viewInLayout) {
            layout.addView(this);
            viewInLayout = true;
        }
    }


    /**
     * 展示
     */
    public void show() {
        showPageAnim();
    }

    /**
     * 进入页面动画效果
     */
    public void showPageAnim() {
        // Slides in from the right edge (layout width) to 0. Because disappear is false, a preload
        // view gets its onShowPreload hook when the slide ends.
        Animation anim = getAnimation(enterAnim ? layout.getWidth() : 0, 0, false);
        this.setAnimation(anim);
    }

    private Animation getAnimation(float fromScale, float toScale) {
        // Scales both axes from fromScale to toScale about the view's centre over 260 ms.
        Animation anim = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(260);
        anim.setDetachWallpaper(true);
        return anim;
    }

    // Horizontal slide of 260 ms. When disappear is true, the end of the animation pops the view
    // from the stack and tears it down.
    private Animation getAnimation(float sx, float ex, final boolean disappear) {
        // Moves only along x. setFillAfter keeps the end position, so a closing page stays
        // off-screen until it is removed.
        Animation anim = new TranslateAnimation(sx, ex, 0f, 0f);
        anim.setFillAfter(true);
        anim.setDuration(260);
        anim.setDetachWallpaper(true);

        final SylebexWebView webView = this;

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setAnimRunState(false);
                if (disappear) {

                    webViewList.remove(webView);
                    // A closing preload page stays in the layout. Its creator is brought forward
                    // and only the pages it preloaded itself are destroyed.
                    if (webView.isPreloadView()) { // 预加载页面只销毁其子预加载页面
                        runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                webView.getPreloadParent().bringToFront();
                                webView.destroyPreload();
                            }
                        });
                    } else {
                        // A normal page leaves both the layout and the stack for good.
                        layout.removeView(webView);
                        webView.destroy();
                    }
                } else {
                    if(webView.isPreloadView()) {
                        webView.loadUrl("javascript:if(window.onShowPreload && typeof window.onShowPreload=='function')" +
                                "window.onShowPreload();");
                    }
                }

                // These fields belong to the view that built this animation. For example, the home
                // view sliding in after addWebView trims the stack down to [home].
                if (removeHistory) {
                    bringHistoryTop(topHistory);
                    removeHistory = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * 设置回退之前执行的history
     */
    public void setBringHistory(int h) {
        // h is the last index to keep; every page after it is removed when this view's next slide
        // ends.
        topHistory = h;
        removeHistory = true;
    }


    /**
     * 移动至顶层
     */
    private void bringHistoryTop(int startIndex) {
        // Example: with [home, A, B, C] and startIndex 0, indices 1 to 3 are collected into tmp,
        // handled, and then removed in one removeAll, which leaves [home]. Collecting first keeps
        // the indices valid during the loop.
        int webLastPos = webViewList.size() - 1;
        startIndex ++; // 从之后一一移除至top
        if (startIndex <= webLastPos) {
            String url;
            List<SylebexWebView> tmp = new ArrayList<SylebexWebView>();
            SylebexWebView web;
            for (int i = startIndex; i <= webLastPos; i ++) {
                web = webViewList.get(i);
                tmp.add(web);
                if (web.isViewInLayout()) {
                    if (!web.isPreloadView()) {
                        layout.removeView(web); // remove page
                    }
                    // 当前view是父preload的页面
                    web.destroyPreload();
                }
                // Drops preload entries of removed pages, using the same prefix-stripped key that
                // was used when they were stored; a page that has loaded no URL yet has none.
                if (preloadViews != null && web.getUrl() != null) {
                    url = web.getUrl().replace("file:///android_asset/", "");
                    preloadViews.remove(url);
                }
                // As on back, a removed page is destroyed, and a preloaded one stays for reuse.
                if (!web.isPreloadView()) {
                    web.destroy();
                }
            }
            webViewList.removeAll(tmp);
        }
    }

    private void runOnUI(Runnable run) {
        ((Activity) mainContext).runOnUiThread(run);
    }


    class CustomChromeClient extends InjectedChromeClient {
        /**
         * An inner class, so isPreloadView() and mainContext here refer to the view that set this
         * client in initWebView.
         */
        CustomChromeClient(String injectedName, Class injectedCls) {
            super(injectedName, injectedCls);
        }
        @Override
        public void onProgressChanged(WebView view, int Progress) {
            super.onProgressChanged(view, Progress);
            // Preload views are skipped because they are added to the layout at creation. For
            // other pages, reaching 100 attaches the page, fades the header and broadcasts
            // WEBVIEW_SHOW_PAGE with the URL.
            if (Progress == 100 && !isPreloadView()) {
                // 页面完全加载后
                ((SylebexWebView) view).addToLayout();
                ((SylebexWebView) view).removeHead(); // 移除标题
                Intent i = new Intent(Global.WEBVIEW_SHOW_PAGE);
                i.putExtra(Global.WEBVIEW_EXTRA_URL, view.getUrl());
                mainContext.sendBroadcast(i);
            }
        }
    }

    private SylebexWebView getPreloadView(String url) {
        if (preloadViews == null || preloadViews.isEmpty()) {
            return null;
        }

        String sURL = url.replace("file:///android_asset/", "");
        if (preloadViews.containsKey(sURL)) {
            return preloadViews.get(sURL);
        }
        return null;
    }

    private void initPreloadView(String preloadPages) {
        if (preloadPages == null || preloadPages.equals("")) {
            return ;
        }
        if (preloadViews == null) {
            preloadViews = new ArrayMap<String, SylebexWebView>();
        }
        // For example, "a.html;b.html;" splits into two pages because split drops trailing empty
        // pieces. An empty middle piece, as in "a;;b", is skipped by addPreloadView's blank check.
        String[] pages = preloadPages.split("[;]");
        Log.i("preload", "pages length:" + pages.length);
        addPreloadView(pages);
        Log.i("preload", "preload total length:" + preloadViews.size());
    }

    private void addPreloadView(String[] pages) {
        for (String p: pages) {
            if (!p.trim().equals("")) {
                // Each preload is added to the layout at once and stored under the untrimmed page
                // string. The bringToFront after the loop keeps this view above them.
                SylebexWebView pl = new SylebexWebView(mainContext, this);
                pl.setWebViewClient(new SylebexWebClient((Activity) mainContext));
                pl.initByLayout(layout);
                pl.setIsPreload(true);
                pl.setViewInLayout(true);
                layout.addView(pl);
                preloadViews.put(p, pl);
            }
        }
        bringToFront();
        // Loads every entry in the map, not only the ones just added.
        loadAllPreviews();
    }

    private void loadAllPreviews() {
        if (preloadViews.size() > 0) {
            String originUrl;
            for (ArrayMap.Entry<String, SylebexWebView> entry: preloadViews.entrySet()) {
                originUrl = entry.getKey();
                String loadUrl;
                // Anything not starting with "http:" or "https:" is loaded from the app assets.
                if (!originUrl.startsWith("http:") && !originUrl.startsWith("https:")) {
                    loadUrl = "file:///android_asset/" + originUrl;
                } else {
                    loadUrl = originUrl;
                }
                entry.getValue().loadUrl(loadUrl);
            }
        }
    }

    public void showPreload(final SylebexWebView webView) {
        Log.i("preload", "show preload");
        // The flag set here is this view's, not webView's.
        if (!webView.isViewInLayout()) {
            layout.addView(webView);
            viewInLayout = true;
        }
        // The bring-to-front and the slide are posted to the UI thread, and onShowPreload fires on
        // the page when the slide ends.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                webView.bringToFront();
                webView.showPageAnim();
            }
        });
    }

    /**
     * 加载页面预览
     */
    public void preloadHtmlPage(String preloadPages) {
        initPreloadView(preloadPages);
    }

    public void repreloadHtmlPage(String preloadPages) {
        if (preloadPages == null || preloadPages.equals("")) {
            return ;
        }

        String[] pages = preloadPages.split("[;]");
        List<String> addViews = new ArrayList<String>();
        List<String> updateViews = new ArrayList<String>();
        if (preloadViews == null) {
            preloadViews = new ArrayMap<String, SylebexWebView>();
        }

        // 判断和现有view 的关系
        if (preloadViews.isEmpty()) {
            Collections.addAll(addViews, pages);
        } else {
            for (String p: pages) {
                if (preloadViews.containsKey(p)) {
                    updateViews.add(p);
                }else {
                    addViews.add(p);
                }
            }
        }
        Log.i("preload", "reload length:" + pages.length);
        Log.i("preload", "reload add length:" + addViews.size());
        Log.i("preload", "reload upg length:" + updateViews.size());

        // 新增
        if (!addViews.isEmpty()) {
            String[] ads = addViews.toArray(new String[addViews.size()]);
            addPreloadView(ads);
        }
        // 重新预览
        if (!updateViews.isEmpty()) {
            for (String upv: updateViews) {
                // Existing views reload in place and keep their position in the layout.
                preloadViews.get(upv).reload();
            }
        }
    }

    public boolean isViewInLayout() {
        return viewInLayout;
    }

    public void setViewInLayout(boolean flag) {
        viewInLayout = flag;
    }

    public void setIsPreload(boolean flag) {
        isPreloadView = flag;
    }

    public boolean isPreloadView() {
        return isPreloadView;
    }

    public SylebexWebView getPreloadParent() {
        return parentWebView;
    }


    // Each child is removed from the layout and destroyed, and the map is set to null. As a
    // result, getPreloadView returns null, and the next preload call builds a new map. The layout
    // must be set whenever the map is non-null.
    public void destroyPreload() {
        if (preloadViews != null) {
            for (ArrayMap.Entry<String, SylebexWebView> entry : preloadViews.entrySet()) {
                layout.removeView(entry.getValue());
                entry.getValue().destroy();
            }
            preloadViews.clear();
            preloadViews = null;
        }
    }
}
