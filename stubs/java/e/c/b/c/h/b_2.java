// Stand-in for GCM registration, which can't be had here:
// gives a registration token made at random for the sender.
package e.c.b.c.h;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class b_2 {
    private static b_2 instance;

    public static synchronized b_2 a(Context context) {
        if (instance == null)
            instance = new b_2();
        return instance;
    }

    public String b(String senderID) throws IOException {
        return senderID + ":" + UUID.randomUUID();
    }
}
