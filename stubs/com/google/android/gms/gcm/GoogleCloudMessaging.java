// Stand-in for Google Cloud Messaging, which needs Google Play services on a device (see README.md).
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, which needs Google Play services on a device. A
 * registration id is made for this app and the sender: the same pair gets the same id again.
 */
public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        if (TextUtils.isEmpty(senders)) {
            throw new IOException("INVALID_SENDER");
        }
        // The id is made on the device from package and senders, while real GCM gets it from
        // Google's servers.
        return UUID.nameUUIDFromBytes((packageName + ":" + senders).getBytes("utf-8")).toString();
    }
}
