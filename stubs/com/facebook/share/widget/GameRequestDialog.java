// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

/**
 * Stand-in for the Facebook SDK's game-request dialog (see com.facebook.CallbackManager). It
 * starts the request activity with the message and the friends it goes to.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB02;
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    private final Activity activity;

    public static class Result {
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.ResultFactory<Result>() {
            @Override
            public Result create(Bundle extras) {
                // Unlike the SDK's result, which carries the request id and recipients, this one
                // is empty and ignores the returned extras.
                return new Result();
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST).putExtra("message", content.getMessage()).putExtra("to", content.getTo());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
