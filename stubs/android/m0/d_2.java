// Stand-in for Google Play services' activity transition (one activity type entered or exited).
package m0;

public final class d_2 {
    public final int activityType;
    public final int transitionType;

    private d_2(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    /** Builder: c(activity type), b(transition type), a() builds. */
    public static final class a_2 {
        private int activityType;
        private int transitionType;

        public a_2 c(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public a_2 b(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public d_2 a() {
            return new d_2(activityType, transitionType);
        }
    }
}
