// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog (see com.facebook.CallbackManager). It starts the
 * share activity with the link as its data; a post_id extra comes back on success.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** A link share needs no Facebook app, so it can always be shown. */
    public static boolean canShow(Class<?> contentType) {
        // Every other content type gives false here, while the SDK can also show other types, such
        // as photos, when the Facebook app is installed.
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.ResultFactory<Sharer.Result>() {
            @Override
            public Sharer.Result create(Bundle extras) {
                return new Sharer.Result(extras.getString("post_id"));
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE, content.getContentUrl()).putExtra("quote", content.getQuote());
        if (content.getShareHashtag() != null) {
            intent.putExtra("hashtag", content.getShareHashtag().getHashtag());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
