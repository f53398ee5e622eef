/*
 * Holds app-wide constants, namely an intent action and two field names, plus mutable update
 * settings (download URL, version-check URL, apk file name) and a version name and code.
 */
package com.sylebex.eqx.utils;

public class Configuration {

    public static final String ACTION_OPEN_NOTICE = "com.sylebex.eqx.ACTION_UDB_OPEN_NOTICE";

    public static final String FIELD_CMD = "command";

    public static final String FIELD_MSG_ID = "msgId";

    private static final String PACKAGE = "com.sylebex.eqx";

    public static String UPDATE_DOWNURL = "http://downloads.example/eqx-release.apk";

    public static String UPDATE_CHECKURL = "http://downloads.example/version.php";

    public static String UPDATE_APKNAME = "eqx-release.apk";

    public static String versionName = "1.0";

    public static int versionCode = 1;

    /**
     * Overwrites the three update settings with debug values; it has to run before they are read,
     * since nothing here restores the release values.
     */
    public static void setDebug() {
        UPDATE_DOWNURL = "http://192.168.2.121:8081/outputs/apk/app-debug.apk";
        UPDATE_CHECKURL = "http://debug-host.example/version.php";
        UPDATE_APKNAME = "app-debug.apk";
    }
}
