// Stand-in for the Tapjoy SDK, which is not served here: event tracking, which only logs.
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        Log.d(TAG, "event " + category + "/" + name + " " + parameter1 + "=" + parameter2);
    }
}
