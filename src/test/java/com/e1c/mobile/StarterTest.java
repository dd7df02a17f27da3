/*
 * Tests Starter: START_TEMPLATE and START_CMD broadcasts become a platform command line that a
 * running App takes at once, or that waits in Starter.commandLine while App is launched in a new
 * task. Ordered broadcasts are expected to end with result code 12345 and not reach lower-priority
 * receivers, and a build without the debuggable flag gets no start at all.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        App.sActivity = null;
        Starter.commandLine = null;
        // Sets the debuggable flag back after startIsRefusedForBuildThatIsNotDebuggable clears it,
        // since Utils.isStartAllowed needs it.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static Intent template(String templatePath, String debugUrl) {
        return new Intent("com.e1c.mobile.START_TEMPLATE").putExtra("templatepath", templatePath).putExtra("debugUrl", debugUrl);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs Starter's onReceive
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean laterReceiverGotIt;

    /** Sends an ordered broadcast as the system does, with a later receiver behind Starter; gives the manifest's Starter. */
    private Starter sendOrdered(Intent intent) {
        // The first receiver matching the action is cast to Starter, which fails if another
        // receiver matches first.
        Starter starter = (Starter) shadowOf(context).getReceiversForIntent(intent).get(0);
        IntentFilter filter = new IntentFilter(intent.getAction());
        // Priority -1000 places this receiver after Starter in ordered delivery, so it runs only
        // if Starter lets the broadcast through.
        filter.setPriority(-1000);
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                laterReceiverGotIt = true;
            }
        };
        context.registerReceiver(later, filter);
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        context.unregisterReceiver(later);
        return starter;
    }

    @Test
    public void templateGoesToRunningAppAtOnceAndOrderedBroadcastIsAborted() {
        // A resumed App is published in sActivity, the case where Starter is expected to hand over
        // directly and launch nothing.
        Robolectric.buildActivity(App.class).setup();

        Starter starter = sendOrdered(template("/sdcard/demo.cf", "http://localhost:1550"));

        assertEquals(12345, starter.getResultCode());
        assertFalse(laterReceiverGotIt);

        assertNull(Starter.commandLine);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void templateLaunchesAppThatHandsCommandLineToPlatform() {
        send(template("/sdcard/demo.cf", null));
        assertEquals("/Ufile:///sdcard/demo.cf", Starter.commandLine);
        // Drains the first launch so the next call returns the second.
        shadowOf(context).getNextStartedActivity();

        send(template("/sdcard/demo.cf", "http://localhost:1550"));
        assertEquals("/Ufile:///sdcard/demo.cf /DEBUGGERURLhttp://localhost:1550", Starter.commandLine);
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // onCreate of the App started from that launch consumes the waiting command line.
        Robolectric.buildActivity(App.class, launch).setup();
        assertNull(Starter.commandLine);
    }

    @Test
    public void commandLineLaunchesAppAndOrderedBroadcastIsAborted() {
        Starter starter = sendOrdered(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/IBName demo"));

        assertEquals(12345, starter.getResultCode());
        assertFalse(laterReceiverGotIt);

        assertEquals("/IBName demo", Starter.commandLine);
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void startIsRefusedForBuildThatIsNotDebuggable() {
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        send(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/IBName demo"));

        assertNull(Starter.commandLine);
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
