package com.solrario.tutorvi.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrario.tutorvi.main.MainActivity;
import com.solrario.tutorvi.util.prefers.PreferenceMgr;

/**
 * The manifest's application. Java, so callers can use both isTest and isTest(), context and getContext().
 */
public class GlobalApplication extends Application {

    public static Context context;
    /** true: DEV_URL servers, false: PRO_URL servers. Saved as "test" in the PushToken preferences. */
    public static boolean isTest;

    private static Activity resumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        isTest = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken).getBoolean("test", false);
        FacebookSdk.sdkInitialize(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumedActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { if (resumedActivity == activity) resumedActivity = null; }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isTest() {
        return isTest;
    }

    public static void setTest(boolean test) {
        isTest = test;
    }

    /** Logs in debuggable builds and against the test server. */
    public static boolean isLogging() {
        return isTest || (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** The activity in front, or null when none is resumed. */
    public static Activity getCurrentActivity() {
        return resumedActivity;
    }

    public static void sendFirebaseAnalytics(String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    /** Logs "category_action" with the label as its "label" parameter. */
    public static void sendFirebaseAnalytics(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("label", label);
        sendFirebaseAnalytics(category + "_" + action, params);
    }

    /** A push arrived in the foreground: the main screen, if it is showing, reloads its list. */
    public static void setPushRefreshEvent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (resumedActivity instanceof MainActivity) ((MainActivity) resumedActivity).getList();
        });
    }
}
