/*
 * Hosts the site in an in-app WebView with a bottom tab bar, and falls back to the Trusted Web
 * Activity when the WebView cannot be built. Page links pass through handleUrl, so only the site's
 * own hosts and WebView-internal schemes load inside, while other links go to other apps. Each
 * finished page or history change feeds updateTabState, which highlights a tab and switches the
 * labels between Spanish and English. Tab taps come back through navigateTab. File pickers and
 * location prompts park their WebView callbacks in fields until onActivityResult or
 * onRequestPermissionsResult answers them, and failures are written to preferences by reportError.
 */
package com.callario.neto;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MainActivity extends Activity {
    /**
     * Application context kept from the last setupWebView, so logCrash, which has no context of
     * its own, can still store an error; it stays null if no setup has run.
     */
    private static Context appContext;

    private WebView webView;
    /**
     * Pending file-chooser callback for request code 10. It is answered in onActivityResult, or
     * with null when a newer chooser replaces it, and is then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Location prompt held while the runtime permission request with code 11 is open, together
     * with pendingOrigin, the origin it was raised for; both are consumed in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String pendingOrigin;
    private ThemeStyle theme;
    /**
     * Bottom bar set by setupWebView; it is null before that, which updateTabState checks.
     */
    private BarsHelper.TabBar tabNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diagnostics.appendStep(this, "principal: abre");
        // Any throwable from setup, including a WebView that cannot be created, leads to the
        // fallback below.
        try {
            setupWebView(savedInstanceState);
            Diagnostics.appendStep(this, "principal: lista");
        } catch (Throwable e) {
            // If the embedded WebView fails, the web opens in the browser instead
            Diagnostics.appendStep(this, "principal: FALLÓ, se abre la web en Chrome: " + e);
            logCrash(e);
            // Cleared so that the lifecycle callbacks that check for null skip the half-built
            // WebView.
            webView = null;
            try {
                // The fallback launch is best effort; the activity finishes whether or not it
                // starts.
                startActivity(new Intent(this, LauncherActivity.class));
            } catch (Throwable ignored) {}
            finish();
        }
    }

    /** Builds the WebView and the layout. */
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        // Supplies the dark flag, colors and dp conversions used here and in showMoreMenu, so it
        // must exist before any view is built.
        theme = new ThemeStyle(this);
        // Applied before building the layout
        BarsHelper.applyEdgeToEdge(this, theme.dark);

        webView = new WebView(this);
        webView.setBackgroundColor(theme.backgroundColor);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        // Tags the user agent with the app version (CallaRio/versión)
        settings.setUserAgentString(settings.getUserAgentString() + " CallaRio/" + getAppVersion());

        // Cookies are accepted so the site can set them; onPause flushes them to disk.
        CookieManager.getInstance().setAcceptCookie(true);

        // Keeps the bottom bar up to date during on-page navigation (back button, links)
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load in this WebView; handleUrl returns false only
                // for the site's own hosts and the internal schemes.
                return handleUrl(request.getUrl());
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Errors here are logged rather than thrown out of the WebView callback.
                    updateTabState(url);
                } catch (Throwable e) {
                    logCrash(e);
                }
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                try {
                    updateTabState(url);
                } catch (Throwable e) {
                    logCrash(e);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Either fine or coarse permission is enough. The grant is not retained (third
                // argument false), so the next request from the page calls this prompt again.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback waits for onRequestPermissionsResult; a second prompt arriving
                    // before then overwrites these fields.
                    pendingOrigin = origin;
                    geoCallback = callback;
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 11);
                }
            }

            // Required for <input type="file"> to open a picker
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier chooser that was never answered is completed with null before this
                // one takes its place.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    // createIntent builds a picker from the page's accept types; request code 10
                    // ties the result back in onActivityResult.
                    startActivityForResult(params.createIntent(), 10);
                } catch (ActivityNotFoundException e) {
                    // No app can pick files: returning false tells the WebView the chooser was not
                    // shown, and the callback is dropped so it is not answered later.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        // Downloads are handed to the system
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                openExternal(Uri.parse(url)));

        // One-element array used as an out parameter: wrapWithTabBar returns the wrapped layout,
        // and tabNav is read from the array afterwards. Tab taps arrive in navigateTab.
        BarsHelper.TabBar[] out = new BarsHelper.TabBar[1];
        setContentView(BarsHelper.wrapWithTabBar(this, theme, webView, -1, out, this::navigateTab));
        tabNav = out[0];

        // restoreState returns null when the bundle holds no WebView state, so a fresh load
        // happens both on first launch and when the saved state is empty.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            // A link to the site's own hosts in the launching intent takes priority over the tab
            // extra.
            String start = urlFromIntent(getIntent());
            if (start == null) {
                int tab = getIntent().getIntExtra("tab", 0);
                // Tabs 2 and 4 open an activity and a sheet rather than a page, so they start on
                // the home page instead. For example, tab 3 loads the Spanish turnos.html page,
                // and tabs 0, 2 and 4 load base plus ?app=play.
                if (tab == 2 || tab == 4) tab = 0;
                start = buildUrl(tab, false);
            }
            webView.loadUrl(start);
        }
    }

    /** Whether the URL belongs to the app's own site. */
    private static boolean isOwnHost(Uri u) {
        String host = u.getHost();
        // Only http and https count. Hosts must match exactly, except on the preview domain, where
        // any subdomain passes; so a.site-preview.example is accepted but a.site.example is not.
        return ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) && host != null
                && (host.equals("site.example") || host.equals("www.site.example")
                || host.equals("site-preview.example") || host.endsWith(".site-preview.example"));
    }

    /**
     * Links to other sites never load inside the app: they open in the browser
     * or the matching app.
     */
    private boolean handleUrl(Uri u) {
        // false lets the WebView load the page itself.
        if (isOwnHost(u)) return false;
        // Links with the netomillas scheme open the miles screen, just like tab 2, whatever the
        // rest of the link holds.
        if ("netomillas".equals(u.getScheme())) {
            navigateTab(2);
            return true;
        }
        if ("about".equals(u.getScheme()) || "blob".equals(u.getScheme())
                || "data".equals(u.getScheme())) {
            // Internal WebView URLs stay in the WebView
            return false;
        }
        // Every other scheme or host, such as mailto, tel or another site, leaves the WebView;
        // true stops the load here.
        openExternal(u);
        return true;
    }

    private void openExternal(Uri url) {
        // A malformed intent: URI from parseUri, or ActivityNotFoundException when nothing
        // matches, is swallowed, and the link is dropped.
        try {
            Intent external;
            if ("intent".equals(url.getScheme())) {
                // intent:…#Intent;package=…;end — resolve and hand off to the app
                external = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                external = new Intent(Intent.ACTION_VIEW, url);
            }
            // With the component and selector cleared and the browsable category added, only
            // activities that accept browsable links can receive it.
            external.addCategory(Intent.CATEGORY_BROWSABLE);
            // Don't let the link target a specific component, directly or through its selector
            external.setComponent(null);
            external.setSelector(null);
            startActivity(external);
        } catch (Exception e) {
            // no hay app que lo abra
        }
    }

    /**
     * Saves the stack trace under "error", with "error_enviado" set to false, in the preferences
     * returned by AbrirMillasActivity.getPrefs. The given context is used if present, otherwise
     * appContext; with neither, nothing is stored. commit writes synchronously rather than in the
     * background, and any failure while reporting is swallowed, so this method never throws.
     */
    static void reportError(Context context, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String msg = "Pantalla principal (1.4.x):\n" + sw;
            // Only the first 6000 characters are kept, so the header and the top of the trace
            // survive.
            if (msg.length() > 6000) msg = msg.substring(0, 6000);
            Context ctx = context != null ? context : appContext;
            if (ctx != null) {
                AbrirMillasActivity.getPrefs(ctx).edit()
                        .putString("error", msg).putBoolean("error_enviado", false).commit();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Context-free variant used from the WebView callbacks and onCreate; it stores nothing unless
     * appContext has been set.
     */
    static void logCrash(Throwable e) { reportError(null, e); }

    /** The "More" sheet with links to other pages of the site, in both languages. */
    private void showMoreMenu() {
        // Language follows the current page: an /en/ path gives English labels and /en/ links.
        boolean en = isEnglishPage();
        String base = "https://site.example" + (en ? "/en/" : "/");
        // Each entry pairs a label with a path relative to base. For example, tapping Gas on an
        // English page loads base plus gas.html.
        String[][] items = en ? new String[][]{
                {"Busy hours", "busy-hours.html"}, {"Gas", "gas.html"}, {"News", "news.html"},
                {"Guide", "guide/index.html"}, {"Gadgets", "gadgets/index.html"},
                {"My account", "account.html"}
        } : new String[][]{
                {"Horarios", "horarios.html"}, {"Gasolina", "gasolina.html"}, {"Noticias", "noticias.html"},
                {"Guía", "guia/index.html"}, {"Gadgets", "productos/index.html"}, {"Mi cuenta", "cuenta.html"}
        };

        // Styled by hand with the app's palette
        final Dialog dialog = new Dialog(this);
        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(theme.dpToPx(16), theme.dpToPx(10), theme.dpToPx(16), theme.dpToPx(20));
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(theme.backgroundColor);
        float rTop = theme.dpToPx(22);
        // Corner radii are x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top corners are rounded, by 22 dp.
        sheet.setCornerRadii(new float[]{rTop, rTop, rTop, rTop, 0, 0, 0, 0});
        content.setBackground(sheet);

        // Small bar centered at the top of the sheet.
        View handle = new View(this);
        handle.setBackground(theme.roundedBackground(theme.borderColor, 999));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(theme.dpToPx(36), theme.dpToPx(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = theme.dpToPx(12);
        content.addView(handle, handleLp);

        TextView title = theme.createText(en ? "More from Neto" : "Más de Neto", 18, theme.textColor, true);
        title.setPadding(theme.dpToPx(4), 0, 0, theme.dpToPx(12));
        content.addView(title);

        LinearLayout card = theme.createCard();
        card.setPadding(0, theme.dpToPx(4), 0, theme.dpToPx(4));
        // Rows are 52 dp tall; each tap closes the sheet and loads its page in the WebView.
        for (int i = 0; i < items.length; i++) {
            final String url = base + items[i][1];
            TextView row = theme.createText(items[i][0], 16, theme.textColor, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(theme.dpToPx(18), 0, theme.dpToPx(18), 0);
            row.setMinHeight(theme.dpToPx(52));
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                webView.loadUrl(url);
            });
            card.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, theme.dpToPx(52)));
            // Dividers go only between rows, so six items get five dividers, indented 18 dp to
            // line up with the row text.
            if (i < items.length - 1) {
                View divider = new View(this);
                divider.setBackgroundColor(theme.dividerColor);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, theme.dpToPx(0.5f)));
                dlp.leftMargin = theme.dpToPx(18);
                card.addView(divider, dlp);
            }
        }
        content.addView(card);

        // Sit above the gesture/navigation bar
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            // API 30 and later read the navigation bar inset, while older versions read the system
            // window bottom inset. The bottom padding becomes the base 20 dp plus that inset, and
            // the other sides stay as set above.
            int bottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            v.setPadding(theme.dpToPx(16), theme.dpToPx(10), theme.dpToPx(16),
                    theme.dpToPx(20) + bottom);
            return insets;
        });

        dialog.setContentView(content);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the sheet drawable's rounded corners show; the
            // window spans the full width and sits at the bottom.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.35f);
            // On API 30 and later the window stops fitting system windows, so the insets reach the
            // content and the listener above can pad it.
            if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private boolean isEnglishPage() {
        // Returns false when there is no WebView or no URL yet; otherwise returns true only for
        // paths under /en/.
        String url = webView == null ? null : webView.getUrl();
        return url != null && Uri.parse(url).getPath() != null
                && Uri.parse(url).getPath().startsWith("/en/");
    }

    /** Updates the highlighted tab and the labels according to the visible page. */
    private void updateTabState(String url) {
        // Skipped until the tab bar exists, and when the URL is null.
        if (tabNav == null || url == null) return;
        Uri u = Uri.parse(url);
        String path = u.getPath();
        if (path == null) path = "/";
        boolean en = path.startsWith("/en/");
        tabNav.setLabels(en);
        // substring(3) drops "/en" but keeps the leading slash, so the checks below serve both
        // languages.
        if (en) path = path.substring(3);
        // Example: /en/calculator.html sets English labels, is cut to /calculator.html and selects
        // tab 1; /en/ becomes / and selects tab 0; an unmatched path such as /gasolina.html
        // selects tab 4.
        int tab = 4; // Más
        if (path.equals("/") || path.equals("/index.html") || path.isEmpty()) tab = 0;
        else if (path.startsWith("/calculadora") || path.startsWith("/calculator")) tab = 1;
        else if (path.startsWith("/turnos") || path.startsWith("/shifts")) tab = 3;
        tabNav.setSelectedTab(tab);
    }

    private boolean hasLocationPermission() {
        // Either precise or approximate location counts as granted.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void navigateTab(int tab) {
        // Tab 2 opens the miles activity, tab 4 opens the More sheet, and every other index loads
        // a page through buildUrl.
        if (tab == 2) {
            // Miles: opens AbrirMillasActivity directly
            Diagnostics.appendStep(this, "principal: pestaña Millas");
            startActivity(new Intent(this, AbrirMillasActivity.class));
            overridePendingTransition(0, 0); // no transition animation
            return;
        }
        if (tab == 4) { showMoreMenu(); return; }
        // The language carries over: tapping tab 3 on an English page loads the English shifts
        // page.
        webView.loadUrl(buildUrl(tab, isEnglishPage()));
    }

    /** Returns the intent's link if it points to the app's own site. */
    private static String urlFromIntent(Intent intent) {
        // A null intent, missing data or a foreign host all return null, which callers treat as no
        // link.
        Uri data = intent == null ? null : intent.getData();
        if (data != null && isOwnHost(data)) return data.toString();
        return null;
    }

    private String buildUrl(int tab, boolean en) {
        String base = "https://site.example" + (en ? "/en/" : "/");
        // Tabs 1 and 3 have a page in each language, and every other index, including 0, falls
        // back to the home page with ?app=play. Example: buildUrl(1, true) gives base /en/ plus
        // calculator.html.
        switch (tab) {
            case 1: return base + (en ? "calculator.html" : "calculadora.html");
            case 3: return base + (en ? "shifts.html" : "turnos.html");
            default: return base + "?app=play";
        }
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Falls back to "1" if the package info cannot be read, so the user agent still gets a
            // version tag.
            return "1";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && filePathCallback != null) {
            // parseResult turns the picker result into URIs, or null on cancel; the callback is
            // then cleared so a later result cannot answer it twice.
            filePathCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11 && geoCallback != null) {
            // Answers the held prompt with the permission state after the dialog, again without
            // retaining it.
            geoCallback.invoke(pendingOrigin, hasLocationPermission(), false);
            geoCallback = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current page so it can be restored
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Paired with webView.onResume in onResume.
            webView.onPause();
            // Persist cookies to disk
            try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before destroy().
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    // A link or tab request received while the activity is running
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link to the site's own hosts loads directly. Otherwise a tab extra is routed like a
        // tap, so here 2 and 4 open the miles screen or the sheet, unlike in onCreate.
        String deepUrl = urlFromIntent(intent);
        if (deepUrl != null) { webView.loadUrl(deepUrl); return; }
        if (intent.hasExtra("tab")) navigateTab(intent.getIntExtra("tab", 0));
    }
}
