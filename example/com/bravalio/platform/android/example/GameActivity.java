/*
 * Copies the SDK's settings into static fields when the Activity is created: onCreate fills
 * Constant and XinydExtra from platformURL and fixed ids. onActivityResult passes every result to
 * the Facebook callback manager kept in Constant.
 */
package com.bravalio.platform.android.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.extra.XinydExtra;

/**
 * A game's Activity: sets the SDK's settings and hands Facebook's results to the SDK.
 */
public class GameActivity extends Activity {
    /** Where the game's platform runs; set before the Activity starts. */
    public static String platformURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constant.activity must be set before any SDK flow runs, because the SDK reads string
        // resources and posts work to the main thread through it.
        Constant.activity = this;
        Constant.platformURL = platformURL;
        Constant.fbAppID = "example-fb-app";
        Constant.gameID = "12";
        XinydExtra.platformURL = platformURL;
        XinydExtra.gameID = "12";
        XinydExtra.clientID = "example-client";
        XinydExtra.senderID = "example-sender";
        XinydExtra.deviceID = "example-device";
        XinydExtra.packageName = getPackageName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the callback manager, whatever its request code. This is how
        // sign-in, game request and share dialog results reach the SDK.
        Constant.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
