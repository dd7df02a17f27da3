// Stand-in for GCM registration, which can't be had here:
// gives a registration token made at random for the sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String senderID) throws IOException {
        // Unlike the library, never contacts a server or throws.
        return senderID + ":" + UUID.randomUUID();
    }
}
