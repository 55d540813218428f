// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK, a sign-in service these machines can't reach. Its login, share
 * and game-request dialogs start an activity for result, each under a request code of its own;
 * the game's Activity hands the result to onActivityResult, which calls the callback registered
 * for that code: onCancel for RESULT_CANCELED, onError for an "error" extra, else onSuccess with
 * a result built from the extras.
 */
public class CallbackManager {

    /** Builds a callback's result from the extras the Facebook activity returned. */
    public interface ResultFactory<RESULT> {
        RESULT create(Bundle extras);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Registration<?>> registrations = new HashMap<Integer, Registration<?>>();

    /**
     * Public here; in the real SDK CallbackManager is an interface, and the SDK parses results
     * itself, without a factory.
     */
    public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, ResultFactory<RESULT> factory) {
        registrations.put(requestCode, new Registration<RESULT>(callback, factory));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.deliver(resultCode, data == null || data.getExtras() == null ? new Bundle() : data.getExtras());
        return true;
    }

    private static class Registration<RESULT> {
        private final FacebookCallback<RESULT> callback;
        private final ResultFactory<RESULT> factory;

        Registration(FacebookCallback<RESULT> callback, ResultFactory<RESULT> factory) {
            this.callback = callback;
            this.factory = factory;
        }

        void deliver(int resultCode, Bundle extras) {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (extras.containsKey("error")) {
                callback.onError(new FacebookException(extras.getString("error")));
            } else {
                callback.onSuccess(factory.create(extras));
            }
        }
    }
}
