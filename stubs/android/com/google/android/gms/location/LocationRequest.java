// Stand-in for Google Play services' LocationRequest (fused location runs inside the Play services
// app of a phone): it keeps the priority, interval, minimum interval and minimum distance.
package com.google.android.gms.location;

public final class LocationRequest {
    public final int priority;
    public final long intervalMillis;
    public final long minUpdateIntervalMillis;
    public final float minUpdateDistanceMeters;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.interval;
        minUpdateIntervalMillis = b.minInterval;
        minUpdateDistanceMeters = b.minDistance;
    }

    public static final class Builder {
        private final int priority;
        private final long interval;
        private long minInterval;
        private float minDistance;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.interval = intervalMillis;
            this.minInterval = intervalMillis;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minDistance = meters;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minInterval = millis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
