package com.netease.ntunisdk.base;

import android.util.Log;

// Stand-in for the SDK host's log helpers.
public class UniSdkUtils {
    public static boolean isDebug = true;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
