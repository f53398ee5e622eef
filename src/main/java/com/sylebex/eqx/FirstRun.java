/*
 * Tracks in SharedPreferences whether the app has run before and whether the guide has been read,
 * and caches both flags in static fields. init must run first, because it loads the flags and
 * stores the context that the sign methods later reuse. On a first run, setup adds a ViewPager of
 * guide images to a layout. The sign methods clear a flag in memory and persist 1 under its key.
 */
package com.sylebex.eqx;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

public class FirstRun {
    private static Context context = null;
    private static boolean isTrue = true;
    private static String dbFile = "AppSystemData";
    private static boolean firstGuide = true;
    private static ViewPager mViewPager;

    /**
     * Only the first context passed is kept, but each call reads the flags again with the context
     * it is given.
     */
    public static void init(Context context) {
        if (FirstRun.context == null) {
            FirstRun.context = context;
        }
        SharedPreferences preference = context.getSharedPreferences(dbFile, Context.MODE_PRIVATE);
        int isFirstRun = preference.getInt("had_run", 0);
        // The flag is true for any stored value other than 1, including a missing key, which reads
        // as 0.
        isTrue =  isFirstRun== 0 || isFirstRun != 1;

        int hadReadGuide = preference.getInt("had_read", 0);
        firstGuide =  hadReadGuide== 0 || hadReadGuide != 1;
    }

    public static boolean isTrue() {
        return isTrue;
    }

    public static boolean isFirstGuide() {
        return firstGuide;
    }

    /**
     * The pager is created only on a first run; otherwise nothing is added and mViewPager stays
     * unset.
     */
    public static void setup(int[] resIDList, ViewGroup layout) {
        if (isTrue) {
            mViewPager = new ViewPager(layout.getContext());

            MyPageAdapter adapter = new MyPageAdapter();
            adapter.mImgIds = resIDList;
            mViewPager.setAdapter(adapter);
            layout.addView(mViewPager);
        }
    }

    /**
     * Call this only after setup has created the pager, since it reads the adapter from
     * mViewPager.
     */
    public static void setOnEndClickListener(UICallback uiCallback) {
        ((MyPageAdapter) mViewPager.getAdapter()).OnEndCallback = uiCallback;
    }

    private static boolean isFirstRun() {
        SharedPreferences preference = context.getSharedPreferences(dbFile, Context.MODE_PRIVATE);
        int isFirstRun = preference.getInt("had_run", 0);
        return isFirstRun == 0 || isFirstRun != 1;
    }

    /**
     * apply writes in the background, and the in-memory flag changes at once, so isTrue reflects
     * the change right away.
     */
    public static void signFirstRun() {
        isTrue = false;

        SharedPreferences preference = context.getSharedPreferences(dbFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("had_run", 1);
        editor.apply();
    }

    public static void signHadReadGuide() {
        firstGuide = false;

        SharedPreferences preference = context.getSharedPreferences(dbFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("had_read", 1);
        editor.apply();
    }
}
