/*
 * Sends SDK messages to Android's log under the given tag. For example, level 1 logs as debug, and
 * levels 2 and 3 as info.
 */
package com.bravalio.platform.android.utility;

import android.util.Log;

/**
 * The SDK's log: level 2 and above as info, below as debug.
 */
public class XinydDebug {

    public static void log(String tag, String msg, int level) {
        Log.println(level >= 2 ? Log.INFO : Log.DEBUG, tag, msg);
    }
}
