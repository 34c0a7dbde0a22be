package com.selvitra.wecontrol120.util;

/**
 * One flag shared by every screen: each activity reports its onResume and onPause, and the reply
 * timers read it to decide whether a dialog can be shown.
 */
public class ForegroundState {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
