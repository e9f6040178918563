/*
 * Builds the player's User-Agent from an app name, the installed package's versionName and the
 * Android release. It uses "?" as the version when the package can't be found.
 */
package com.pelvador.vod.player.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 播放器工具
 */
public class Util {

    /**
     * User-Agent：应用名/应用版本 (Linux;Android 系统版本)
     */
    public static String getUserAgent(Context context, String appName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return appName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
