// Stand-in for Google Play services' activity transition event.
package com.google.android.gms.location;

/**
 * Keeps no event time, unlike Play services' getElapsedRealTimeNanos.
 */
public final class ActivityTransitionEvent {
    private final int activityType;
    private final int transitionType;

    ActivityTransitionEvent(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
