// Stand-in for Google Play services' activity transition request.
package com.google.android.gms.location;

import java.util.List;

public final class ActivityTransitionRequest {
    public final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }
}
