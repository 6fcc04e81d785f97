// Stand-in for Google Play services' entry to the activity recognition client.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
