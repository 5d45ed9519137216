package com.dm.alanwalkermp3fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/**
 * Asks the system whether there is a network connection. Sends nothing over the network.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when the active network is connected. When the system can't be asked (no application
     * yet, no ConnectivityManager, no permission) it answers true and leaves the verdict to the
     * request itself.
     */
    public static boolean isConnected() {
        Context context = currentApplication();
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return true;
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * The application, from ActivityThread.currentApplication() (null when unavailable).
     */
    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            Object application = method.invoke(null);
            return application instanceof Context ? (Context) application : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
