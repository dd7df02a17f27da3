/*
 * Activity that loads the native "platform" library when the class is loaded, publishes itself in
 * sActivity and keeps isForeground true only between onResume and onPause. onCreate hands a
 * command line waiting in Starter.commandLine to Starter.startCmd once, clearing it, and stores
 * its launch intent with PushNotificationService; later intents reach processLocalIntent through
 * onNewIntent.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class App extends Activity {
    public static App sActivity;

    public boolean isForeground;
    public View mainView;

    static {
        System.loadLibrary("platform");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(this + ".onCreate( " + getIntent() + " )");
        sActivity = this;
        mainView = new View(this);
        setContentView(mainView);

        if (Starter.commandLine != null) {
            Starter.startCmd(Starter.commandLine);
            Starter.commandLine = null;
        }
        PushNotificationService.storeLocalIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushNotificationService.processLocalIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer App may already be published; only the instance still published clears it.
        if (sActivity == this)
            sActivity = null;
        super.onDestroy();
    }
}
