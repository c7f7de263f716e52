/*
 * Runs the same checks against both web screens, Website750083 and Facebook68902, looping over
 * SCREENS in each test because each screen has its own code for these jobs. Each test starts a
 * screen with Robolectric and idles the main looper. It then calls the screen's WebViewClient
 * directly instead of loading real pages. Results are read from the shadow WebView (last loaded
 * URL, history), from the intents the activity started, and from the latest toast and dialog.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job on both web screens, as each has its own code for it. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * An ordinary web URL: the client lets the WebView load it, and the error test makes it the
     * page that fails.
     */
    private static final String PAGE = "http://localhost:8080/page.html";

    private static final Class<?>[] SCREENS = {Website750083.class, Facebook68902.class};

    private static Activity start(Class<?> screen, Intent intent) {
        // asSubclass checks at run time that the class is an Activity; a null intent means a plain
        // launch with no navigation page.
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        // Idling runs work the screen posted at start, such as the first load, before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static MenuItem refreshItem(Activity activity) {
        // Each screen keeps its own refreshItem field, so the helper casts to whichever screen it
        // has.
        return activity instanceof Website750083 ? ((Website750083) activity).refreshItem : ((Facebook68902) activity).refreshItem;
    }

    @Test
    public void loadsItsContentOrTheNavigationPageFromItsAssets() {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = start(screen, null);
            // The content string is looked up by the class's simple name plus "_webview_content",
            // so renaming a screen class breaks the lookup.
            int content = activity.getResources().getIdentifier(name + "_webview_content", "string", activity.getPackageName());
            assertEquals(activity.getString(content), shadowOf(webView(activity)).getLastLoadedUrl());

            Intent intent = new Intent().putExtra("com.mivorio.dev842139.app993026.NAVIGATION_PAGE", "/links.html");
            activity = start(screen, intent);
            assertEquals("file:///android_asset/" + name + "/links.html", shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void routesLinksToOtherAppsToTheAppsScreensOrTheWebView() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            WebViewClient client = client(activity);

            assertTrue(client.shouldOverrideUrlLoading(view, "tel://5550100"));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, intent.getAction());
            assertEquals("tel:5550100", intent.getDataString());

            // A mailto link is passed on unchanged in a view intent.
            assertTrue(client.shouldOverrideUrlLoading(view, "mailto:hello@example.com"));
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("mailto:hello@example.com", intent.getDataString());

            // The app's own scheme names a screen class and a page path; that screen is started
            // with the path in the navigation extra.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio:Facebook68902/links.html"));
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Facebook68902.class.getName(), intent.getComponent().getClassName());
            assertEquals("/links.html", intent.getStringExtra("com.mivorio.dev842139.app993026.NAVIGATION_PAGE"));

            // An unknown screen is still treated as handled, but nothing starts and a toast names
            // the link.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio:NoSuchScreen"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Could not open mivorio:NoSuchScreen", ShadowToast.getTextOfLatestToast());

            // An http link returns false, so the WebView loads it itself and no intent is started.
            assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Without an app for the link, its toast
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
            assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
            // Turned back off so the next screen in the loop can resolve its dial and mail intents
            // again.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void refreshAfterAnErrorPageReloadsTheLastRealPage() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            WebViewClient client = client(activity);

            // While a page loads, the refresh item shows a spinner as its action view.
            client.onPageStarted(view, PAGE, null);
            assertNotNull("spinner while loading", refreshItem(activity).getActionView());
            // On the error the screen loads about:blank but must keep PAGE as the last real page
            // for later retries.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no network", PAGE);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            // The shadow WebView only records loadUrl calls, so the blank page's start and finish
            // are fed to the client by hand.
            client.onPageStarted(view, "about:blank", null);
            client.onPageFinished(view, "about:blank");
            assertNull("no spinner once loaded", refreshItem(activity).getActionView());

            // The error shows a dialog whose positive button retries.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Retry reloads PAGE, not the blank error page showing at the time.
            assertEquals("Retry", PAGE, shadowOf(view).getLastLoadedUrl());

            // With about:blank loaded again, the refresh menu item must also skip it and reload
            // PAGE.
            view.loadUrl("about:blank");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals("refresh", PAGE, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backGoesThroughTheHistory() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            // Pages the user went to
            shadowOf(view).pushEntryToHistory(PAGE);
            shadowOf(view).pushEntryToHistory("http://localhost:8080/next.html");

            // Back is consumed by going one step back in the WebView, to PAGE, without finishing
            // the activity.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(PAGE, view.getUrl());
            assertFalse(activity.isFinishing());

            // Once the renderer is gone the screen drops its WebView, and Back goes to the activity
            client(activity).onRenderProcessGone(view, null);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }
}
