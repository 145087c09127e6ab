/*
 * Keeps a lock-guarded list of the live activities, without duplicates, so that removeAll can
 * finish them all at once.
 */
package com.telrilia.camera.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens: BaseActivity adds each one in onCreate and removes it in onDestroy.
 */
public class ActivityManager {

    private static ActivityManager instance;

    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized ActivityManager getActivityManager() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public synchronized void add(Activity activity) {
        if (!mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    public synchronized void remove(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every tracked screen and forgets them.
     */
    public void removeAll() {
        List<Activity> activities;
        synchronized (this) {
            // The loop below works on this copy, so remove calls made by closing screens cannot
            // change the list while it is walked.
            activities = new ArrayList<>(mActivities);
            mActivities.clear();
        }
        for (Activity activity : activities) {
            // Screens that are already finishing are skipped, so finish is not called on them
            // twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
