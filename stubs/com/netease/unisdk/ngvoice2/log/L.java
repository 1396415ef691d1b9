package com.netease.unisdk.ngvoice2.log;

import android.util.Log;

// Replacement of the voice library's logger.
public class L {
    private static volatile boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
