package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service's client, which no registry serves and which is not rebuilt
 * here: there is no push server, so nothing registers and no notice ever arrives through it. Only
 * the members the app calls are here.
 */
public class JPushInterface {

    /**
     * Unlike the real client, starts no push service.
     */
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * With no push server there is no registration, so the id is always empty.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
