// Stand-in for the Play services availability check, which can't be had here:
// 0 when the package com.google.android.gms is installed, else not 0.
package e.c.b.c.e;

import android.content.Context;
import android.content.pm.PackageManager;

public class g {
    public static int g(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
