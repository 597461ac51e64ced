/*
 * Application subclass whose static helper logs, at error level under its tag, which package
 * failed a login check.
 */
package com.gardario;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class InfaApplication extends Application
{
    private static final String TAG = "InfaApplication";

    public static void infaLogCrash(Context context) {
        Log.e(TAG, "Login check failed in " + context.getPackageName());
    }
}
