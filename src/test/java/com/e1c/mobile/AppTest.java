/*
 * Robolectric check that App, started from the package's launch intent, publishes itself, is in
 * the foreground after setup and consumes a command line waiting in Starter.commandLine.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After
    public void tearDown() {
        // Static fields outlive each test, so both are reset.
        App.sActivity = null;
        Starter.commandLine = null;
    }

    @Test
    public void launchIntentStartsAppInForegroundAndHandsWaitingCommandLineToPlatform() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Starter.commandLine = "/Ufile:///sdcard/template";

        // setup() runs create, start and resume, so onCreate's hand-off and onResume's flag have
        // both happened.
        App app = Robolectric.buildActivity(App.class, launch).setup().get();

        assertSame(app, App.sActivity);
        assertTrue(app.isForeground);
        assertNull(Starter.commandLine);
    }
}
