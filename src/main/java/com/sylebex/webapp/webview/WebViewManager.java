/*
 * Holds a web client, a preload switch and a context for web views, along with two static lists
 * that every instance shares.
 */
package com.sylebex.webapp.webview;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class WebViewManager {

	private final String TAG = getClass().getSimpleName();
	private static List<SylebexWebView> historyView = new ArrayList<SylebexWebView>();
	private static List<SylebexWebView> preloadView = new ArrayList<SylebexWebView>();

	private FrameLayout webViewContainer;
	private Context mContext;

	private SylebexWebClient sylebexWebClient;
	private boolean preloadEnable = false;

	public void setWebViewClient(SylebexWebClient webViewClient) {
		this.sylebexWebClient = webViewClient;
	}

	public void setPreloadEnable(boolean enable) {
		preloadEnable = enable;
	}

	private void createPreloadWebView(int number) {
		for (int i = 0; i < number; i++) {
			// Inserting at index i puts the new views at the front, ahead of any earlier ones. A
			// number of zero or less adds none.
			preloadView.add(i, new SylebexWebView(mContext));
		}
	}
}
