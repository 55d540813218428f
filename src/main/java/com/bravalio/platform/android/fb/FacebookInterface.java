/*
 * Callback types through which NewFBFunction's login, bind, info check and token update report.
 */
package com.bravalio.platform.android.fb;

import com.bravalio.platform.android.XinydResponse;

/**
 * The listeners the game hands to NewFBFunction's flows.
 */
public class FacebookInterface {

    public interface FbLoginListener {
        void onComplete(XinydResponse response);
    }

    public interface OnBindCompleteListener {
        void onComplete(XinydResponse response);
    }

    public interface OnCheckInfoListener {
        /**
         * Besides the response, the check passes a separate message, code and exception. In the
         * tests the code is 0 on success, and the response then carries the player info as JSON.
         */
        void onComplete(XinydResponse response, String message, int code, Exception e);
    }

    public interface OnUpdateTokenListener {
        void onSuccess();

        void onError(int code, String message);

        void onCancel();
    }
}
