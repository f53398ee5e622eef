/*
 * Shows a single push notice as a web page. onCreate builds a header with a back button over a web
 * view and loads the bundled appointment_list_notice.html, using the message id from the launching
 * intent, or -1 when it has none. The receiver listens for the web client's show-page broadcast,
 * and when the page shown is the notice page it hides the header after a delay. The receiver is
 * registered before the page loads and unregistered in onDestroy.
 */
package com.sylebex.eqx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylebex.eqx.customview.HeadLayout;
import com.sylebex.eqx.utils.Configuration;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.SylebexWebClient;
import com.sylebex.webapp.webview.SylebexWebView;

public class NoticeActivity extends AppCompatActivity {
    private BroadcastReceiver myReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The match is by substring, so the ?id= query on the loaded URL does not stop it from
            // matching.
            if(intent.getStringExtra(Global.WEBVIEW_EXTRA_URL).contains("appointment_list_notice.html")){
                hideHead();
            }
        }
    };
    private SylebexWebView web;
    private HeadLayout headLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout frame= (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_notice,null);
        setContentView(frame);

        FrameLayout layout=new FrameLayout(this);
        frame.addView(layout);

        //设置直接的标题及跳转
        headLayout =new HeadLayout(this);
        // Added after the web layout, so the header draws above the page in the RelativeLayout.
        headLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        headLayout.showTitleText(true);
        headLayout.setTitleText(null);
        headLayout.setButtonBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        frame.addView(headLayout);

        // With no id extra, the page is loaded with id=-1.
        int msgId=getIntent().getIntExtra(Configuration.FIELD_MSG_ID,-1);

        registerMyReceiver();
        web=new SylebexWebView(this);
        web.setWebViewClient(new SylebexWebClient(this));
        web.enableAnim(false,true);
        web.initByLayout(layout);
        web.loadUrl("file:///android_asset/appointment_list_notice.html?id="+msgId);
        web.show();
    }

    @Override
    public void onDestroy(){
        if(web!=null){
            web.destroy();
        }
        unregisterReceiver(myReceiver);
        super.onDestroy();
        web=null;
        headLayout=null;
    }

    private void registerMyReceiver(){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Global.WEBVIEW_SHOW_PAGE);
        registerReceiver(myReceiver,intentFilter);
    }

    private void hideHead(){
        // Waits 400 ms, then fades the header for 200 ms and removes it, unless the screen has
        // been closed, and headLayout set to null, by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (headLayout == null) {
                    return;
                }
                AlphaAnimation animation=new AlphaAnimation(1,0);
                animation.setDuration(200);
                headLayout.setAnimation(animation);
                animation.startNow();
                headLayout.setVisibility(View.GONE);
            }
        },400);
    }
}
