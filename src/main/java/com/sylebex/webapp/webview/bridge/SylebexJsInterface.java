/*
 * Static helpers that act for a page, each taking the calling WebView as its first argument. They
 * read the subscriber ID, trigger preloads, show dialogs and toasts, use CacheTool, and read or
 * write user fields in Global. post sends form data to the server on ThreadPoolManager's pool. It
 * then returns to the UI thread through the view's Activity and hands the reply to the page by
 * loading javascript: URLs.
 */
package com.sylebex.webapp.webview.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.sylebex.customviews.CustomDialog;
import com.sylebex.http.BasicNameValuePair;
import com.sylebex.http.DomainCross;
import com.sylebex.http.NameValuePair;
import com.sylebex.webapp.utils.CacheTool;
import com.sylebex.webapp.utils.Global;
import com.sylebex.webapp.webview.SylebexWebView;
import com.sylebex.webapp.webview.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SylebexJsInterface {
	/**
	 * Reads the subscriber ID through TelephonyManager, using the view's context.
	 */
	public static String getIMSI(WebView view) {
		TelephonyManager tm = (TelephonyManager) view.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	public static void preload(WebView view,String url){
		// The cast throws unless the calling view is a SylebexWebView.
		((SylebexWebView) view).preloadHtmlPage(url);
	}
	public static void repreload(WebView view,String url){
		((SylebexWebView) view).repreloadHtmlPage(url);
	}
	/**
	 * The positive button only dismisses the dialog, and the text is shown as the dialog's title.
	 */
	public static void alerttip(final WebView view,String text) {
        final CustomDialog customDialog = new CustomDialog(view.getContext());
        customDialog.setTitle(text);
        customDialog.showChildView(CustomDialog.BUTTON_NEGATIVE, false);
        
        customDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	customDialog.dismiss();
            }
        });
        customDialog.show();
	}
	/**
	 * The cache is written and read only when the view's context is an Activity. Otherwise set
	 * does nothing and get returns an empty string.
	 */
	public static void set_catch(WebView view,String key,String val){
		if(view.getContext() instanceof Activity){
			CacheTool.setCache(key, val);
		}
	}
	public static String get_catch(WebView view,String key){

		if(view.getContext() instanceof Activity){
			return CacheTool.getCache(key);
		}
		return "";
	}
	public static void toast(WebView view,String text) {
		Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * isShowLong is passed straight through as the Toast duration, so it takes 0 (LENGTH_SHORT) or
	 * 1 (LENGTH_LONG).
	 */
	public static void toast(WebView view,String text, int isShowLong) {
		Toast.makeText(view.getContext(), text, isShowLong).show();
	}
	public static void alert(WebView view,String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());  
		builder.setTitle("test");    
		builder.setMessage(text);    
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {          
		public void onClick(DialogInterface dialog, int which) {  
			dialog.dismiss();//关闭alert对话框架   
		}    
		});    
		// The dialog is not cancelable, so back or an outside tap won't close it; only OK does.
		builder.setCancelable(false);    
		builder.create();    
		builder.show();
	}
	/**
	 * The int and boolean overloads show their value through String.valueOf, so true shows as
	 * 'true'.
	 */
	public static void alert(WebView view,int text){
		alert(view,String.valueOf(text));
	}
	public static void alert(WebView view,boolean text){
		alert(view,String.valueOf(text));
	}
	public static void post(final WebView view,String url, final String postDataString,final String callbackkey){
		// The path is appended to Global.SERVER_URL. The page hears back through
		// Http.post_callback or Http.post_error.
		final String remoteUrl = Global.SERVER_URL + url;
		ThreadPoolManager.init();
		ThreadPoolManager.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				try {
					// Each top-level key becomes a form pair whose value is read as a string. If
					// the text fails to parse, the pairs gathered so far, often none, are still
					// sent.
					JSONObject postData = new JSONObject(postDataString);
					Iterator<String> it = postData.keys();
					while(it.hasNext()){
						String key = it.next();
						String value = postData.getString(key);
						pairs.add(new BasicNameValuePair(key, value));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String data = DomainCross.send(remoteUrl, pairs);

				String s = null;
				if(data == null){
					s = null;
				}else{
					// Strips leading and trailing whitespace, so '  {"a":1}' followed by a newline
					// becomes '{"a":1}'.
					String regex = "^(\\s|\\t)+|(\\s|\\t)+$";
					Pattern p=Pattern.compile(regex);
					Matcher m=p.matcher(data);
					s = m.replaceAll("");
				}
				// Without an Activity context there is no runOnUiThread, so neither the callback
				// nor the error reaches the page.
				if(view.getContext() instanceof Activity){
					final String dataJson = s;
					Activity ac = (Activity)view.getContext();
					ac.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(dataJson == null){
								view.loadUrl("javascript:Http.post_error(2,'无法连接到服务器')");
							}else{
								String jsonLiteral = toJsonLiteral(dataJson);
								if(jsonLiteral != null){
									// The key is quoted as a JS string literal and the data is
									// re-serialized JSON, so neither can close the call expression
									// early. loadUrl percent-decodes a javascript: URL before it runs, so
									// a '%' in the data goes as %25.
									view.loadUrl("javascript:Http.post_callback("+JSONObject.quote(callbackkey)+","+jsonLiteral.replace("%", "%25")+")");
								}else{
									view.loadUrl("javascript:Http.post_error(1,'json parse error')");
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Accepts only text that starts and ends with matching brackets and parses, and returns its
	 * re-serialized form. Plain text such as ok, or a malformed object, gives null, which post
	 * reports as error 1.
	 */
	private static String toJsonLiteral(String data) {
		try {
			if (data.startsWith("[") && data.endsWith("]")) {
				return new JSONArray(data).toString();
			}
			if (data.startsWith("{") && data.endsWith("}")) {
				return new JSONObject(data).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads a user field from Global by key. Any other key returns an empty string.
	 */
	public static String getUser(WebView view, String key) {
		if (key.equals("id")) {
			return Global.user_id;
		}
		if (key.equals("username")) {
			return Global.username;
		}
		if (key.equals("img")) {
			return Global.user_img;
		}
		if (key.equals("user_score")) {
			return Global.user_score;
		}
		if (key.equals("nickname")) {
			return Global.user_nickname;
		}
		return "";
	}

	/**
	 * Writing username also overwrites the nickname, and nickname has no key of its own here.
	 * Unknown keys change nothing.
	 */
	public static void setUser(WebView view, String key, String value) {
		if (key.equals("id")) {
			Global.user_id = value;
		}
		if (key.equals("username")) {
			Global.username = value;
			Global.user_nickname = value;
		}
		if (key.equals("img")) {
			Global.user_img = value;
		}
		if (key.equals("user_score")) {
			Global.user_score = value;
		}
	}

}
