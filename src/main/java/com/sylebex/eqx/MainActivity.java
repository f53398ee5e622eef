/*
 * Hosts the app's web shell: it runs a splash screen, an optional first-run guide and a web view
 * that loads the bundled define.html, then bridges native features into that page. A broadcast
 * receiver turns network changes and push-notice broadcasts into JavaScript calls on the page, and
 * a show-page broadcast for define.html moves from the splash to the home screen when this is not
 * a first run. A native comment box is opened and closed on request from the page, and its text is
 * escaped and passed back through JavaScript callbacks. Version checks parse the server's JSON
 * reply and compare it with the installed version name recorded in onCreate. After the splash or
 * guide is dismissed, an automatic upgrade prompt is scheduled on a timer, and goneToHome keeps
 * that transition to at most one run.
 */
package com.sylebex.eqx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.sylebex.eqx.utils.Configuration;
import com.sylebex.http.NetworkState;
import com.sylebex.upgrade.SylebexUpgrade;
import com.sylebex.upgrade.UpgradeUtils;
import com.sylebex.webapp.utils.CacheTool;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.CheckUpgradeCallback;
import com.sylebex.webapp.webview.SylebexWebClient;
import com.sylebex.webapp.webview.SylebexWebView;
import com.sylebex.webapp.webview.ThreadPoolManager;
import com.sylebex.webapp.webview.UploadImageActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UploadImageActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Holds at most one pending notice, filled from the launch intent in onCreate or from an
     * open-notice broadcast, and handed to the page by open().
     */
    private NoticeHelper noticeHelper=new NoticeHelper();     // 推送事件帮助类
    private RelativeLayout commentContainer;  //评论框容器
    private EditText commentInput;            //评论输入框
    private TextView commentOverlay;          //评论页面的阴影
    /**
     * The value the page passed to showComment, echoed back as the first argument of
     * comment_callback or comment_empty.
     */
    private String commentParam = "";
    /**
     * True only while the comment box is open; the publish button and the back key both check it.
     */
    private boolean isShowComment = false;
    private SylebexWebView web;
    /**
     * Armed by the first back press on the last page and cleared 3 seconds later by
     * HANDLER_APP_EXIT, so only a second press inside that window leaves the app.
     */
    private boolean isExit = false;
    private final int HANDLER_APP_EXIT = 0x00;
    private SylebexUpgrade sylebexUpgrade;
    /**
     * Created by delayAutoUpgrade and cancelled in onDestroy.
     */
    private Timer upgradeTimer;
    /**
     * Built while the activity is constructed, so it runs on the main thread; it also carries the
     * deferred guide scrolls.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_APP_EXIT:
                    isExit = false;
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        private NetworkState networkState = new NetworkState(MainActivity.this);
        // Last connectivity state seen. It starts false, so the first connected broadcast fires
        // onNetConnect, and repeated broadcasts in an unchanged state fire nothing.
        private boolean isNetworkAvailable = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String action=intent.getAction();
            switch (action){
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (networkState.isConnected()) {
                        if (!isNetworkAvailable) {
                            isNetworkAvailable = true;
                            Log.i("newftnetwork", "connect");
                            // The typeof guard keeps the call harmless on pages that have not
                            // loaded SylebexUtil.
                            web.getCurrentWebView().loadUrl("javascript:if(typeof SylebexUtil =='object')SylebexUtil.createEvent('onNetConnect')");
                        }
                    } else {
                        if (isNetworkAvailable) {
                            isNetworkAvailable = false;
                            Log.i("newftnetwork", "unconnect");
                            web.getCurrentWebView().loadUrl("javascript:if(typeof SylebexUtil =='object')SylebexUtil.createEvent('onNetDisconnect')");
                        }
                    }
                    break;
                case Global.WEBVIEW_SHOW_PAGE:
                    String receiveUrl = intent.getStringExtra(Global.WEBVIEW_EXTRA_URL);
                    // Only the show-page broadcast for define.html counts; on a first run the
                    // guide's end button calls goToHomePage instead.
                    if (receiveUrl != null && receiveUrl.contains("define.html")) {
                        if(!FirstRun.isTrue()){
                            goToHomePage();
                        }
                    }
                    break;
                case Configuration.ACTION_OPEN_NOTICE:
                    // init records the notice from the broadcast and open delivers it to the page
                    // at once.
                    noticeHelper.init(bundle);
                    noticeHelper.open();
                    break;
            }

        }
    };
    private boolean goneToHome = false;

    private ScrollView guideContainer;
    private FrameLayout splashFrame;
    private FrameLayout guideFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // FirstRun must be initialised before splashScreen, which queries it, and
        // installAppVersion fills the Configuration version fields that the upgrade checks compare
        // against.
        JPushInterface.init(getApplicationContext());
        CacheTool.setup(this);
        FirstRun.init(this);
        installAppVersion();
        ThreadPoolManager.init();

        splashFrame = (FrameLayout) findViewById(R.id.splash_screen);
        guideContainer = (ScrollView) findViewById(R.id.guide_screen_container);
        guideFrame = (FrameLayout) findViewById(R.id.guide_screen);
        splashScreen(splashFrame);

        sylebexUpgrade = new SylebexUpgrade(this);
        // This upgrader, configured with the Configuration URLs, serves checkUpgrade, upgrade and
        // autoUpgrade.
        sylebexUpgrade.setCheckUrl(Configuration.UPDATE_CHECKURL)
                .setFilename(Configuration.UPDATE_APKNAME)
                .setDownloadUrl(Configuration.UPDATE_DOWNURL);

        FrameLayout layout = (FrameLayout) findViewById(R.id.web_document);
        layout.removeAllViews();
        /*加载网页*/
        SylebexWebView.clearListHistory();
        web = new SylebexWebView(this);
        web.setWebViewClient(new SylebexWebClient(this));
        web.enableAnim(false, true);
        web.initByLayout(layout);
        SylebexWebView.addListHistory(web);
        web.show();
        web.loadUrl("file:///android_asset/define.html");
        // Registered only after web exists, because the receiver calls into it.
        registerMyReceiver();
        initComment();
        Log.e("rid", JPushInterface.getRegistrationID(this));
        // A notice from the launch intent is only recorded here; goToHomePage delivers it on the
        // path without a guide.
        noticeHelper.init(getIntent().getExtras());
    }

    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void onDestroy() {
        //取消广播注册
        unregisterReceiver(mainReceiver);
        SylebexWebView.destroyAllWebView();
        ThreadPoolManager.destroy();
        // Drops a pending isExit reset and any guide scrolls still queued.
        mHandler.removeCallbacksAndMessages(null);
        // Ends the timer's thread and a check that has not started yet.
        if (upgradeTimer != null) {
            upgradeTimer.cancel();
        }
        super.onDestroy();
        web = null;
        commentContainer=null;
        commentInput=null;
        commentOverlay=null;
        commentParam=null;
        splashFrame=null;
        guideContainer=null;
        guideFrame=null;
    }

    @Override
    public void onSelectImage(String path) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", "id");
        Log.i("uploadImageUrl:", Global.uploadImageUrl);
        // Uploads the chosen file with one fixed form field; the result comes back through
        // onUploadComplete.
        makePost(MainActivity.this, path, Global.uploadImageUrl, params);
    }

    @Override
    public void onUploadComplete(String path) {
        // Targets the last entry of the static list, the most recently added web view.
        WebView wb = SylebexWebView.webViewList.get(SylebexWebView.webViewList.size() - 1);
        Log.i("upload-result", path);
        wb.loadUrl("javascript:uploadComplete('" + Global.SERVER_URL + "','" + path + "');");
    }

    //加载注册广播
    private void registerMyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Global.WEBVIEW_SHOW_PAGE);
        intentFilter.addAction(Configuration.ACTION_OPEN_NOTICE);
        registerReceiver(mainReceiver, intentFilter);
    }

    /**
     * 初始化自定义评论框
     */
    private void initComment() {
        commentContainer = (RelativeLayout) findViewById(R.id.comment_widget);
        commentInput = (EditText) findViewById(R.id.comment_input);
        commentOverlay = (TextView) findViewById(R.id.comment_overlay);
        TextView commentPublish = (TextView) findViewById(R.id.comment_publish);
        commentPublish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps on publish are ignored unless the box is open.
                if (isShowComment)
                    publishComment();
            }
        });
        // Losing focus closes the box, and closing clears the text, so a draft is discarded when
        // focus moves elsewhere.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeComment();
                }
            }
        });
        commentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeComment();
            }

        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 打开评论框，不带提示文字
     */
    @Override
    public void showComment(String jsCallback) {
        openComment(jsCallback, null);
    }

    /**
     * 打开评论框并显示提示文字
     */
    @Override
    public void showComment(String jsCallback, String placeholder) {
        openComment(jsCallback, placeholder);
    }

    /**
     * 隐藏自定义评论框
     */
    @Override
    public void hideComment() {
        closeComment();
    }

    /**
     * 获得输入框的内容
     * 然后把他传入相应的页面
     */
    public void publishComment() {
        // Backslashes are escaped first, otherwise the backslash added before a quote would be
        // doubled again and end the string early. Then quotes, CR and LF are escaped so the text
        // fits in a single-quoted JavaScript string; for example, a'b followed by a newline
        // becomes a\'b\n.
        String content = commentInput.getText().toString()
                .replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        WebView wb = web.getCurrentWebView();
        // Emptiness is judged on the trimmed raw text, so input made only of spaces calls
        // comment_empty and the box stays open.
        if (commentInput.getText().toString().trim().equals("")) {
            wb.loadUrl("javascript:comment_empty('" + commentParam + "');");
        } else {
            wb.loadUrl("javascript:comment_callback('" + commentParam + "','" + content + "');");
            // The box closes only after a non-empty publish.
            closeComment();
        }
    }

    private void openComment(String jsCallback, String placeholder) {
        commentContainer.setVisibility(View.VISIBLE);
        commentInput.setHint(placeholder);
        // closeComment turns focusability off, so it must be restored here or requestFocus fails
        // from the second opening on.
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        commentInput.requestFocus();
        keyboard(true);
        // Kept for publishComment, which sends it back to the page.
        commentParam = jsCallback;
        isShowComment = true;
    }

    private void closeComment() {
        keyboard(false);
        commentContainer.setVisibility(View.GONE);
        // Clearing the text makes each opening start empty.
        commentInput.setText("");
        // clearFocus can fire the focus listener, which calls closeComment again; that repeat only
        // reapplies the same resets.
        commentInput.clearFocus();
        commentInput.setFocusable(false);
        isShowComment = false;
    }

    private void keyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) commentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    @Override
    public String getVersion() {
        return Configuration.versionName;
    }

    @Override
    public void checkUpgrade(final CheckUpgradeCallback callback) {
        sylebexUpgrade.check(new SylebexUpgrade.CheckCallback() {
            @Override
            public void run(String result) {
                // With no readable server version the callback gets an empty newest and false;
                // otherwise canUpgrade is true only for a positive compareVersion result.
                String newVersion = getResultVersion(result);
                String curVersion = Configuration.versionName;
                String newest = "";
                boolean canUpgrade = false;
                if (newVersion != null) {
                    int res = UpgradeUtils.compareVersion(newVersion, curVersion);
                    canUpgrade = (res > 0);
                    newest = newVersion;
                }
                callback.run(curVersion, newest, canUpgrade);
            }
        });
    }

    @Override
    public void upgrade() {
        sylebexUpgrade.upgrade();
    }

    // 延迟自动更新
    private void delayAutoUpgrade() {
        // The TimerTask runs on the timer's own thread, so after 4000 ms it moves to the UI thread
        // before calling autoUpgrade.
        int delay = 4000;
        upgradeTimer = new Timer();
        upgradeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        autoUpgrade();
                    }
                });
            }
        }, delay);
    }

    // 自动弹出更新框
    private void autoUpgrade() {
        // An application-level flag that canUpgrade sets, so once one automatic check has
        // returned, later calls skip the prompt.
        boolean appUpgradeState = SylebexBaseApplication.getAppUpgradeState();
        if (!appUpgradeState) {
            sylebexUpgrade.autoUpgrade(new SylebexUpgrade.UpgradeCallback() {
                @Override
                public boolean canUpgrade(String result) {
                    // The flag is set before comparing, so an unreadable reply or an up-to-date
                    // version also counts as done.
                    SylebexBaseApplication.setAppUpgradeState(true);
                    String newVersion = getResultVersion(result);
                    String curVersion = Configuration.versionName;
                    if (newVersion != null) {
                        int res = UpgradeUtils.compareVersion(newVersion, curVersion);
                        if (res > 0) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    // 获取服务器版本号
    private String getResultVersion(String result) {
        // A leading byte-order mark is stripped before the text is parsed as JSON.
        if (result != null && result.startsWith("\ufeff")) {
            result = result.substring(1);
        }
        if (result != null) {
            try {
                JSONObject obj = new JSONObject(result);
                // result and msg are read only so that a reply missing either key, or with a
                // non-integer result, throws and yields null.
                obj.getInt("result");
                obj.getString("msg");
                if (obj.getString("data").equals("") || obj.getString("data") == null) {
                    return null;
                }
                JSONObject data;
                // data may be an object or an array; with an array the first element is used, so
                // {"data":[{"verName":"2.0"}]} returns "2.0".
                if (obj.getString("data").charAt(0) != '[') {
                    data = obj.getJSONObject("data");
                } else {
                    JSONArray array = obj.getJSONArray("data");
                    data = array.getJSONObject(0);
                }
                return data.getString("verName");// 服务器版本号
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    // 按2下返回退出应用
    private void ToQuitTheApp() {
        // The first press shows the hint and arms isExit for 3 s; a second press inside that time
        // opens the home screen and kills this process 300 ms later.
        if (isExit) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final int pid = android.os.Process.myPid();
            // 延迟300毫秒执行
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            android.os.Process.killProcess(pid);
                        }
                    });
                }
            }, 300);
            // The home screen is requested at once, before the delayed kill runs.
            startActivity(intent);
        } else {
            isExit = true;
            Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(HANDLER_APP_EXIT, 3 * 1000);
        }
    }

    /**
     * 返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the comment box first, then steps back through web history, and only on the
        // first page reaches the exit logic; each back press is consumed, while other keys return
        // false without calling super.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowComment) {
                hideComment();
                flag = true;
            } else {
                if (web.canGoBack()) {
                    web.goBack(true);
                    flag = true;
                } else {
                    ToQuitTheApp();
                    flag = true;
                }
            }
        }
        return flag;
    }

    // 获取版本名号与版本号
    private void installAppVersion() {
        PackageManager manager;
        PackageInfo info = null;
        manager = this.getPackageManager();
        try {
            // The installed version name and code are stored in static Configuration fields; if
            // the lookup fails they keep their previous values.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            Configuration.versionName = info.versionName;
            Configuration.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //启动屏的设置
    private void splashScreen(FrameLayout layout) {
        int DELAY_TIME = 10000;
        int[] images = new int[]{R.mipmap.start_one, R.mipmap.start_two, R.mipmap.start_three};
        FirstRun.setup(images, layout);
        Loading.setup(R.mipmap.loading, layout);
        // On a first run the home transition waits for the end button of the intro images and the
        // loading callback does nothing. Otherwise the loading callback goes home, and whichever
        // of it or the define.html broadcast comes first wins through goneToHome.
        if (FirstRun.isTrue()) {
            FirstRun.setOnEndClickListener(new UICallback() {
                @Override
                public void callBack(Object obj) {
                    // The first run is marked before the transition.
                    FirstRun.signFirstRun();
                    goToHomePage();
                }
            });
            Loading.complete(DELAY_TIME, new UICallback() {
                @Override
                public void callBack(Object obj) {
                }
            });
        } else {
            Loading.complete(DELAY_TIME, new UICallback() {
                @Override
                public void callBack(Object obj) {
                    goToHomePage();
                }
            });
        }
    }


    //去主界面页面
    private void goToHomePage() {
        // Makes the transition run at most once, however many triggers arrive.
        if (!goneToHome) {
            goneToHome = true;
            // On the guide path the upgrade timer is started later, by guideToMainUI.
            if (FirstRun.isFirstGuide()) {         // 有向导页
                splashToGuideUI();
                Log.i(TAG, "read guide:false");
            } else {                                // 没有向导页
                splashToMainUI();                   // 初始化打开启动向导页
                noticeHelper.open();                // 推送激活
                Log.i(TAG, "read guide:true");
            }
        }
    }

    private void splashToMainUI() {
        // 动画消失
        AlphaAnimation disappear = new AlphaAnimation(1, 0);
        disappear.setDuration(1500);
        splashFrame.setAnimation(disappear);
        disappear.startNow();
        splashFrame.setVisibility(View.GONE);
        // 延迟自动更新
        delayAutoUpgrade();
    }

    private void guideScreen() {
        guideContainer.setOnTouchListener(new View.OnTouchListener() {   // 不触发外部滚动事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, so the user cannot scroll the container; only
                // scrollToTop and scrollToBottom move it.
                return true;
            }
        });

        final int[] images = new int[]{
                R.mipmap.guide_1,
                R.mipmap.guide_2,
                R.mipmap.guide_3,
                R.mipmap.guide_4,
                R.mipmap.guide_5,
                R.mipmap.guide_6,
                R.mipmap.guide_7,
                R.mipmap.guide_8,
                R.mipmap.guide_9};    // 向导轮播图集

        final ImageView image = new ImageView(this);

        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //  向导页背景设置
        ImageView bgImage = new ImageView(this);
        bgImage.setLayoutParams(p);
        bgImage.setAdjustViewBounds(true);
        bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        bgImage.setImageResource(R.mipmap.home_bg);
        guideFrame.addView(bgImage);

        //  向导页文字设置
        image.setLayoutParams(p);
        image.setClickable(true);
        image.setAdjustViewBounds(true);
        // The tag holds the index of the guide image shown, from 0 to 8.
        image.setTag(0);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageResource(images[0]);
        guideFrame.addView(image);
        // The guide starts scrolled to the bottom.
        scrollToBottom();

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves to the next of the nine images, and a tap on index 8 ends the
                // guide. Index 3 scrolls to the top and index 6 back to the bottom; for example,
                // the third tap shows guide_4 and scrolls up.
                int num = (Integer) v.getTag();
                if (num == 8) {
                    guideToMainUI(image);
                } else {
                    num++;
                    image.setImageResource(images[num]);
                    image.setTag(num);
                }
                if (num == 3) {
                    scrollToTop();
                }
                if (num == 6) {
                    scrollToBottom();
                }
            }
        });
    }

    private void scrollToBottom() {
        // The scroll is posted to run after the current work, once the views just added can be
        // measured.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                guideContainer.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void scrollToTop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                guideContainer.fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void splashToGuideUI() {
        // The guide content is built before its container is made visible.
        guideScreen();
        //界面的切换
        guideContainer.setVisibility(View.VISIBLE);
        splashFrame.setVisibility(View.GONE);
    }

    private void guideToMainUI(ImageView guideImage) {
        //动画消失
        AlphaAnimation disappear = new AlphaAnimation(1, 0);
        disappear.setDuration(1500);
        guideImage.setAnimation(disappear);
        guideContainer.setAnimation(disappear);
        disappear.startNow();
        // The images and the touch blocker are removed, the guide is recorded as read, and then
        // the upgrade prompt is scheduled as splashToMainUI does.
        guideContainer.removeAllViews();
        guideContainer.setVisibility(View.GONE);
        guideContainer.setOnTouchListener(null);
        FirstRun.signHadReadGuide();
        delayAutoUpgrade();
    }

    // 推送消息激活调用
    private class NoticeHelper {
        /**
         * -1 means no message id.
         */
        private int msgId;
        private boolean canOpen;

        NoticeHelper() {
            msgId = -1;
            canOpen = false;
        }

        /**
         * Only a bundle whose command is RECEIVE_PUSH_MESSAGE arms canOpen, but any non-null
         * bundle overwrites msgId, with -1 when the key is absent.
         */
        void init(Bundle bundle) {
            if (bundle != null) {
                String command = bundle.getString(Configuration.FIELD_CMD, null);
                msgId = bundle.getInt(Configuration.FIELD_MSG_ID, -1);
                if (command != null && command.equals("RECEIVE_PUSH_MESSAGE")) {
                    canOpen = true;
                }
            }
        }

        void open() {
            // Delivers at most once: afterwards the helper resets, so a second open() does nothing
            // until init arms it again.
            if (canOpen) {
                web.loadUrl("javascript:window.onOpenNotice(" + msgId + ")");
                canOpen = false;
                msgId = -1;
            }
        }
    }
}
