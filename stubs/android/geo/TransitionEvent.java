// Stand-in for Google Play services' activity transition event.
package geo;

public final class TransitionEvent {
    private final int activityType;
    private final int transitionType;

    TransitionEvent(int activityType, int transitionType) {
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
