package com.pelvador.framework.logger;

import android.util.Log;

/**
 * Stand-in for the maker's logger: writes through android.util.Log.
 */
public class L {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void innerLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
