/*
 * Shows the app's bundled read_detail.html page full screen, under a header bar whose back button
 * closes the screen. onCreate builds the layout and loads the page with the screen size and the
 * caller's query string. It also registers a receiver, which onDestroy unregisters after tearing
 * down the web view. A Global.WEBVIEW_SHOW_PAGE broadcast fades the header out. setFullScreen
 * switches between landscape without a status bar and portrait with one.
 */
package com.sylebex.webapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylebex.eqx.customview.HeadLayout;
import com.sylebex.webapp.utils.Global;

public class VideoScreenActivity extends AppCompatActivity {

	/**
	 * Kept so that the delayed hide in hideHead and onDestroy can reach it. onDestroy sets it to
	 * null.
	 */
	private HeadLayout headLayout;
	private SylebexWebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		FrameLayout webRoot = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webRoot.setLayoutParams(layoutParams);
		// webRoot is added before headLayout, so the header is drawn above the page in the
		// RelativeLayout.
		layout.addView(webRoot);

		headLayout = new HeadLayout(this);
		headLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headLayout.showTitleText(true);
		headLayout.setTitleText(null);
		headLayout.setButtonBackOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(headLayout);

		web = new SylebexWebView(this);
		// The client is set before loadUrl below, so it already sees the first page load.
		web.setWebViewClient(new SylebexWebClient(this));
		web.initByLayout(webRoot);
		web.enableAnim(false, true);

		ScreenSize screenSize = new ScreenSize();
		initScreenSize(screenSize);
		// For a 1080x1920 px screen at density 3, this gives width=720&height=1280.
		String urlDevicesParam = "width=" + screenSize.width + "&height=" + screenSize.height;

		// The launching intent must carry this extra. An empty value adds only the size
		// parameters. Any other value is appended after '&', so a=1 gives ...&height=1280&a=1.
		String urlSearchParam = getIntent().getStringExtra("urlSearchParam");
		if (urlSearchParam.equals("")) {
			web.loadUrl("file:///android_asset/read_detail.html?" + urlDevicesParam);
		} else {
			web.loadUrl("file:///android_asset/read_detail.html?" + urlDevicesParam + "&" + urlSearchParam);
		}

		web.show();

		// Paired with unregisterReceiver in onDestroy.
		registerMyReceiver();
	}

	/**
	 * Filled by initScreenSize. Both values are twice the screen size in density-independent
	 * pixels.
	 */
	private class ScreenSize {
		int width;
		int height;
	}

	/**
	 * Each broadcast that matches the filter in registerMyReceiver hides the header after a delay.
	 * Nothing in this class shows the header again.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideHead();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the current configuration rather than newConfig. It only logs and changes no
		// layout.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("screen", "landscape");
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("screen", "portrait");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		web.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		web.onPause();
	}

	@Override
	public void onDestroy() {
		// The web view is destroyed before super.onDestroy. Both references are then dropped, so a
		// pending hideHead run returns early.
		if (web != null) {
			web.destroy();
		}
		if (headLayout != null) {
			headLayout.removeAllViews();
		}
		unregisterReceiver(myReceiver);
		super.onDestroy();
		web = null;
		headLayout = null;
	}

	/**
	 * 进入或退出全屏播放：全屏时横屏，退出时竖屏。
	 * 
	 * @param enable true 进入全屏，false 退出全屏
	 */
	public void setFullScreen(boolean enable) {
		if (enable) {
			setVideoFullScreen();
		} else {
			quitVideoFullScreen();
		}
	}

	private void initScreenSize(ScreenSize info) {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getRealMetrics (API 17 and up) measures the whole display, including system bars.
		// getMetrics on older versions can report a smaller area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(displayMetrics);
		} else {
			display.getMetrics(displayMetrics);
		}
		Log.i("display", display.toString());

		float density = displayMetrics.density;
		// Pixels divided by density give dp, which is doubled and rounded. For example, 1080 px at
		// density 3 is 360 dp, so width becomes 720.
		info.width = Math.round(displayMetrics.widthPixels / density * 2);
		info.height = Math.round(displayMetrics.heightPixels / density * 2);
	}

	// 设置全屏播放
	private void setVideoFullScreen() {

		// 横屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 去掉状态栏（就是有网络，有时间那一栏）
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		// FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges. quitVideoFullScreen
		// clears both this flag and FLAG_FULLSCREEN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	// 退出全屏
	private void quitVideoFullScreen() {

		// 竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 恢复状态栏
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Only above KITKAT, that is API 20 and up, is the status bar made translucent on the way
		// back to portrait.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	private void registerMyReceiver() {
		IntentFilter filter = new IntentFilter();
		// The receiver matches only this action and is registered on the activity's context.
		filter.addAction(Global.WEBVIEW_SHOW_PAGE);
		registerReceiver(myReceiver, filter);
	}

	private void hideHead() {
		// The 400 ms delay runs on a Handler bound to the main looper, so headLayout is touched on
		// the UI thread; it is null once the screen has been closed, and then there is nothing to
		// hide.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (headLayout == null) {
					return;
				}
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				// The header fades from full to zero alpha over 200 ms and is marked GONE, so it
				// stops taking layout space.
				anim.setDuration(200);
				headLayout.setAnimation(anim);
				anim.startNow();
				headLayout.setVisibility(View.GONE);
			}
		},
		400);
	}
}
