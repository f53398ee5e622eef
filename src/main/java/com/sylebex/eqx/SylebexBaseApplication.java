package com.sylebex.eqx;

import android.app.Application;

/**
 * The application class; it holds the state that lives as long as the process.
 */
public class SylebexBaseApplication extends Application {
    /**
     * Whether the automatic upgrade prompt has run in this process.
     */
    private static boolean appUpgradeState = false;

    /**
     * A static, so it lasts until the process ends; the tests set it back to false themselves.
     */
    public static boolean getAppUpgradeState() {
        return appUpgradeState;
    }

    public static void setAppUpgradeState(boolean state) {
        appUpgradeState = state;
    }
}
