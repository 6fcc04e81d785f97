// Stand-in for Google Play services' activity transition result. The transitions travel in the
// broadcast Intent's extras: two int arrays of the same length, activity types and transition types.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTransitionResult {
    public static final String EXTRA_ACTIVITY_TYPES = "tipos_actividad";
    public static final String EXTRA_TRANSITION_TYPES = "tipos_transicion";

    private final List<ActivityTransitionEvent> events;

    private ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    /**
     * Play services looks for its own single parcelable result extra, so only intents carrying
     * both arrays count as results here.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES)
                && intent.hasExtra(EXTRA_TRANSITION_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] activities = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
        if (activities == null || transitions == null) return null;
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < Math.min(activities.length, transitions.length); i++) {
            events.add(new ActivityTransitionEvent(activities[i], transitions[i]));
        }
        return new ActivityTransitionResult(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
