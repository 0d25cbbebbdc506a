/*
 * Stand-in for Apache Cordova's CordovaInterface. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this holds the activity and a thread pool.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaInterface {
    private final Activity activity;
    /**
     * Single thread, unlike Cordova's cached pool.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    public CordovaInterface(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
