/*
 * Test helper that waits for a value produced on another thread. Each round runs the main looper's
 * pending work, asks the callable, and returns the first non-null value.
 */
package com.bravalio.platform.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for what the SDK's threads bring, running the main looper meanwhile.
 */
public final class Await {

    public static <T> T until(Callable<T> value) throws Exception {
        // Tries 400 rounds 25 ms apart, about ten seconds plus the time spent idling, then fails
        // with AssertionError. A null from the callable means keep waiting, which is why tests
        // write conditions as cond ? null : true.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
