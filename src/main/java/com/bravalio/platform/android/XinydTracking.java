/*
 * Writes one log line per registration or login at level 2, which XinydDebug logs as info. The
 * user must not be null, since its id is read.
 */
package com.bravalio.platform.android;

import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydDebug;

/**
 * Records registrations and logins in the SDK's log; no tracker is set up.
 */
public class XinydTracking {
    private static final String TAG = "XinydTracking";

    public static void registerTracking(XinydUser user) {
        XinydDebug.log(TAG, "register, uid: " + user.getUserId(), 2);
    }

    public static void loginTracking(XinydUser user) {
        XinydDebug.log(TAG, "login, uid: " + user.getUserId(), 2);
    }
}
