/*
 * Static state shared by the whole SDK. The game writes the settings once, here in
 * GameActivity.onCreate. The Facebook flows then read and update the Facebook fields and the
 * current user, from the main thread and from their own threads.
 */
package com.bravalio.platform.android;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.bravalio.platform.android.model.XinydUser;

/**
 * The SDK's shared state and the settings the game sets before it calls the SDK.
 */
public class Constant {
    // Settings, set by the game
    public static Activity activity;
    public static String platformURL = "";
    public static String fbAppID = "";
    public static String gameID = "";
    public static String mode = "";

    // Facebook state
    public static CallbackManager callbackManager;
    public static ShareDialog fbShareDialog;
    public static boolean isFacebookSdkInited = false;
    // Read by the invite's polling thread
    public static volatile AccessToken fbAccessToken;
    public static volatile boolean isUpdateFbTokenFailed = false;
    public static String updateFbTokenMessage = "";

    // Empty user id and session until a login
    public static XinydUser CURRENT_USER = new XinydUser();
}
