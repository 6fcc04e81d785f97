/*
 * Opens the site in a Trusted Web Activity through the androidbrowserhelper launcher, keeping the
 * parent's launch URL. After the parent has set up, it locks the screen to user portrait on API 27
 * and later.
 */
package com.callario.neto;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Trusted Web Activity that opens the web version.
 */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait above API 26, system default otherwise
        int orientation;
        if (Build.VERSION.SDK_INT > 26) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        setRequestedOrientation(orientation);
    }
}
