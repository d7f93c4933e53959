package ru.velronex.shobla.utils;

import java.util.ArrayList;

/**
 * Keeps the names of the activities that were created and not yet destroyed, so the application
 * knows whether any of its screens is still alive.
 */
public class AppCloseDetector {

    private ArrayList<String> mActivities = new ArrayList<String>();

    public void trackActivityCreate(String name) {
        mActivities.add(name);
    }

    /**
     * Removes one entry of that name, so two live instances of one activity count twice.
     */
    public void trackActivityDestroy(String name) {
        mActivities.remove(name);
    }

    public boolean isAppRunning() {
        return !mActivities.isEmpty();
    }

    public void dispose() {
        mActivities.clear();
    }
}
