// Stand-in for Google Play services' activity transition request.
package m0;

import java.util.List;

public final class f_2 {
    public final List<d_2> transitions;

    public f_2(List<d_2> transitions) {
        this.transitions = transitions;
    }
}
