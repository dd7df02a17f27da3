/*
 * Receives broadcasts that start the app with a command line and either runs the line at once or
 * keeps it. START_TEMPLATE builds the line from a template path and a debugger URL, START_CMD
 * takes it as given, and any other action leaves commandLine null. The line goes to native
 * startCmd only when an activity with a main view exists. Otherwise it stays in the static
 * commandLine, and if no activity exists the launcher activity is started.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;

public class Starter extends BroadcastReceiver {
    /**
     * Pending command line; it is reset on each broadcast and cleared once handed to startCmd.
     */
    public static String commandLine;

    public static String launchUrl;
    public static Bundle launchExtras;

    public static native void startCmd(String cmdLine);

    public static native void startWithDeepLink(String deepLink, boolean isDeepLinkUsed, Bundle extras);

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log(this + ".onReceive( " + context + ", " + intent + " )");
        Utils.log("context.getPackageName() = " + context.getPackageName());

        // Returns here when Utils.isStartAllowed refuses, before any state is touched.
        if (!Utils.isStartAllowed(context)) {
            return;
        }

        String action = intent.getAction();

        Utils.log("intent.getAction() = " + action);
        Utils.log("App.sActivity = " + App.sActivity);

        commandLine = null;

        if (action.equals("com.e1c.mobile.START_TEMPLATE")) {
            String templatePath = intent.getStringExtra("templatepath");
            String debugUrl = intent.getStringExtra("debugUrl");
            Utils.log("templatePath = " + templatePath);
            Utils.log("debugUrl = " + debugUrl);

            // On API 24+ read one byte of the template file if it exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && templatePath != null) {
                try {
                    File templateFile = new File(templatePath);
                    if (templateFile.exists()) {
                        FileInputStream fis = new FileInputStream(templateFile);
                        fis.read();
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            commandLine = "";

            if (templatePath != null)
                commandLine += "/Ufile://" + templatePath;

            if (debugUrl != null)
                commandLine += " /DEBUGGERURL" + debugUrl;
        } else if (action.equals("com.e1c.mobile.START_CMD")) {
            commandLine = intent.getStringExtra("cmd");
            Utils.log("sCmdLine = " + commandLine);
        }


        if (commandLine != null) {
            if (App.sActivity != null) {
                if (App.sActivity.mainView != null) {
                    startCmd(commandLine);
                    commandLine = null;
                }
            } else {

                PackageManager pkgMgr = context.getPackageManager();

                Intent startIntent = pkgMgr.getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is needed because startActivity is called from a receiver context,
                // outside any activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }

            // Only when a command line was set: for ordered broadcasts the sender gets result code
            // 12345, and lower-priority receivers never see the broadcast.
            if (isOrderedBroadcast()) {
                setResultCode(12345);
                abortBroadcast();
            }
        }
    }
}
