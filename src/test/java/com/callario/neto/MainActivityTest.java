/*
 * Drives MainActivity, a WebView shell over one site, under Robolectric: launch builds the
 * activity with a given intent and grabs its first WebView, and assertions read what the shadow
 * WebView last loaded or what the app's shadow recorded as started. The tests cover the launcher
 * mapping and tab navigation that follows the page language. They also cover the "Más" sheet,
 * which URLs stay in the WebView or leave it, new intents reaching the running activity, the
 * page's location prompt waiting on the runtime permission, back through web history, and the
 * LauncherActivity fallback that hands the site to the browser.
 */
package com.callario.neto;

import static com.callario.neto.Screens.all;
import static com.callario.neto.Screens.click;
import static com.callario.neto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address that every expected URL in these tests is built from.
     */
    private static final String SITE = "https://site.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private View screen;
    private WebView web;

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get().findViewById(android.R.id.content);
        // Takes the first WebView in the content tree as the page.
        web = all(screen, WebView.class).get(0);
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theLauncherActivityLoadsTheHomePage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        launch(launcher);
        assertEquals(SITE + "?app=play", page().getLastLoadedUrl());
    }

    @Test
    public void tabsLoadTheirPagesAndFollowThePageAndItsLanguage() {
        launch(new Intent(app, MainActivity.class));
        click(screen, "Calcular");
        assertEquals(SITE + "calculadora.html", page().getLastLoadedUrl());
        click(screen, "Turnos");
        assertEquals(SITE + "turnos.html", page().getLastLoadedUrl());

        // loadUrl alone does not run client callbacks under Robolectric, so onPageFinished is
        // called by hand to let the tab bar follow the English page.
        web.loadUrl(SITE + "en/shifts.html");
        page().getWebViewClient().onPageFinished(web, SITE + "en/shifts.html");
        // Selection is read from the label's parent, which is the view marked selected.
        assertTrue(((View) text(screen, "Shifts").getParent()).isSelected());
        assertFalse(((View) text(screen, "Home").getParent()).isSelected());
        // After the switch the labels are English and tab targets use the en/ pages.
        click(screen, "Calculate");
        assertEquals(SITE + "en/calculator.html", page().getLastLoadedUrl());
    }

    @Test
    public void moreShowsSixLinksAndATapLoadsOne() {
        launch(new Intent(app, MainActivity.class));
        click(screen, "Más");
        // The sheet is the most recent dialog shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View menu = sheet.getWindow().getDecorView();
        for (String link : new String[]{"Horarios", "Gasolina", "Noticias", "Guía", "Gadgets", "Mi cuenta"}) {
            assertTrue(link, text(menu, link) != null);
        }
        click(menu, "Noticias");
        assertEquals(SITE + "noticias.html", page().getLastLoadedUrl());
        // Choosing a link also dismisses the sheet.
        assertFalse(sheet.isShowing());
    }

    /**
     * A main-frame GET with a gesture, enough for shouldOverrideUrlLoading to read the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void ownSiteStaysMillasLinksOpenTheGateOtherSitesGoOut() {
        launch(new Intent(app, MainActivity.class));
        WebViewClient client = page().getWebViewClient();
        // False means the WebView loads the URL itself; both a subdomain of the site and the
        // preview host stay inside, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.site.example/guia/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://a.site-preview.example/")));
        assertNull(started());

        // The custom scheme is not loaded; it starts the gate activity instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("netomillas://viajes")));
        assertEquals(AbrirMillasActivity.class.getName(), started().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://othersite.example/")));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://othersite.example/", out.getDataString());
        // Other sites leave as a browsable VIEW intent carrying the same URL.
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An intent: URL that names an explicit component and carries a selector must come out
        // with both removed.
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("intent:#Intent;action=android.intent.action.VIEW;SEL;component=com.other/.Hidden;end")));
        out = started();
        assertNull(out.getComponent());
        assertNull(out.getSelector());
    }

    @Test
    public void aLinkOrATabRequestReachesTheRunningScreen() {
        launch(new Intent(app, MainActivity.class));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "gasolina.html")));
        assertEquals(SITE + "gasolina.html", page().getLastLoadedUrl());
        // Tab index 3 leads to the shifts page.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("tab", 3));
        assertEquals(SITE + "turnos.html", page().getLastLoadedUrl());
    }

    @Test
    public void thePagesLocationRequestIsGrantedOnceThePermissionIs() {
        launch(new Intent(app, MainActivity.class));
        Boolean[] allowed = new Boolean[1];
        // The callback records the allow value; it stays null while the permission request is
        // pending.
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        // The prompt triggers a runtime permission request with code 11.
        assertEquals(11, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine is denied and coarse granted; coarse alone is enough for the page to be allowed.
        controller.get().onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }

    @Test
    public void backWalksTheWebHistoryFirst() {
        launch(new Intent(app, MainActivity.class));
        // Two history entries leave one step to go back.
        page().pushEntryToHistory(SITE);
        page().pushEntryToHistory(SITE + "turnos.html");
        // The first back goes back in the WebView and keeps the activity; the second one finishes
        // it.
        controller.get().onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theWebFallbackHandsTheSiteToTheBrowserInPortrait() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app, LauncherActivity.class)).setup().get();
        // The fallback locks to user portrait before handing off.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, launcher.getRequestedOrientation());
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // It opens the site root in the browser and then finishes.
        assertEquals(SITE, view.getDataString());
        assertTrue(launcher.isFinishing());
    }
}
