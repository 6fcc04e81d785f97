// Stand-in for android-browser-helper's Trusted Web Activity launcher: the browser is the host, so
// it hands the launching URL to it with ACTION_VIEW and finishes.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    /** The Intent's data, else the start URL that the manifest gives. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, url));
        finish();
    }
}
