// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (see CallbackManager).
 */
public class FacebookSdk {

    /**
     * Empty here; the real SDK reads the app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
        // The stand-in has nothing to load: its dialogs need only the Activity they are given.
    }
}
