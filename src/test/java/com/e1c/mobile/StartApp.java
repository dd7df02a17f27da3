/*
 * Drives App through create, start and resume and prints its label, short component name and
 * foreground flag, so a start can be watched without a device.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: App in Robolectric, started through the package's launch intent as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        App app = Robolectric.buildActivity(App.class, launch).setup().get();
        // The label comes from the manifest through the package manager, as a launcher shows it.
        System.out.println("Started " + Utils.getApplicationName(app) + " (" + app.getComponentName().flattenToShortString()
                + "), in the foreground: " + app.isForeground);
    }
}
