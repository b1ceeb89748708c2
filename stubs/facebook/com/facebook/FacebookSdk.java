// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): start-up. The stand-in talks
// to no Facebook server, so there is nothing to set up; it keeps the application context it is given.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.d("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
