/*
 * Holds app-wide static settings and user fields, plus helpers for query-string lookup,
 * dp-to-pixel conversion and GPS distance.
 */
package com.sylebex.webapp.utils;

import android.content.Context;

public class Global
{
	public static final String WEBVIEW_EXTRA_URL = "pageUrl";
	public static final String WEBVIEW_SHOW_PAGE = "com.sylebex.eqx.WEBVIEW_LOADED_SHOW";
	
	public static final String WEBVIEW_SHOW_HEAD = "com.sylebex.eqx.WEBVIEW_LOADING_SHOW_HEAD"; // 是否显示标题头
	public static  String SERVER_URL = "http://app.server.example";
	public static  String debugHtmlUIUrl = "http://192.168.2.121:8080/";

	/**
	 * 设置成debug版本
	 */
	public static  void setDebug(){

		SERVER_URL = "http://app.debug.example";
		// uploadImageUrl is computed once at class load from the default SERVER_URL, so it has to
		// be rebuilt here after the switch.
		uploadImageUrl = SERVER_URL + "/upload.php";

	}

	public static String uploadImageUrl = SERVER_URL + "/upload.php";
	public static String user_id = "";
	public static String username = "";
	public static String user_img = "";
	public static String user_score = "";
	public static String user_nickname = "";


	/**
	 * Scans an &-separated key=value string: get("id", "a=1&id=7") returns "7", a key with no '='
	 * returns "", and an absent key returns null; only the text between the first and second '='
	 * is returned.
	 */
	public static String get(String key, String url) {

		String[] params = url.split("&");
		String[] key_value;

		for (String param : params) {
			key_value = param.split("=");
			if (key_value[0].equals(key))
				return key_value.length > 1 ? key_value[1] : "";
		}

		return null;
	}


	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 gives
		// 16.5 + 0.5 = 17.0, cast to 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        /*
         根据2点的gps经纬度，计算两点间的距离（米）
         */
        double EARTH_RADIUS = 6378137.0;
        double radLat1 = Math.PI * (lat_a) / 180.0f;
        double radLat2 = Math.PI * (lat_b) / 180.0f;

        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0f;
        // Haversine central angle in radians, scaled below by the 6378137 m radius and then
        // rounded to four decimal places.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000);
        s = s / 10000;

        return s;

    }

}
