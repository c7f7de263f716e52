/*
 * Shows a WebView screen that loads a bundled asset page, restored state or a default URL, and
 * decides for each link whether the WebView loads it or another app opens it. PageClient sends
 * every navigation through handleUri, which dispatches by scheme to intents and records the
 * attempted URL in lastLoadedUrl, so an about:blank navigation can replay it later. ChromeClient
 * answers geolocation prompts and parks the WebView callback and origin in activity fields until
 * onRequestPermissionsResult or the rationale dialog settles them. Page callbacks and menu
 * creation share loading and refreshItem to drive the toolbar refresh spinner. The pause and
 * resume methods toggle the resumed flag, which decides whether the load-error dialog may be
 * shown.
 */
package com.mivorio.dev842139.app993026;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website750083 extends MivorioActivity {
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * onRequestPermissionsResult matches this code to pick out geolocation results; it passes
     * results with any other code to the superclass.
     */
    private final static int LOCATION_PERMISSION_REQUEST_CODE=1;
    /**
     * Both permissions are requested together, and the prompt handler grants access only when both
     * are held.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                                   Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * URL of the last page that started loading, excluding about:blank. Refresh, the error
     * dialog's Retry button and showLoadError all rely on it, so after an error it still points at
     * the page that failed.
     */
    private String lastUrl;

    WebView webView;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in only in that case.
     */
    int themeId = -1;
    private int pendingRequest = -1;
    /**
     * While false, sms and smsto links go through launchUri and ordinary URLs stay in the WebView;
     * while true, handleUri converts other URLs with IntentFactory.toExternalUri and opens them
     * outside.
     */
    private boolean useExternalHandler = false;        // If true use a URI handler to load the URI rather than loading it within the webview
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so the
     * spinner still appears when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Stays null until the menu is inflated, so every spinner update checks it first.
     */
    MenuItem refreshItem;
    /**
     * False between onPause and onResume; showLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves the geolocation setting alone and the prompt handler denies
     * every origin at once.
     */
    private boolean geolocationEnabled=false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled=true;
    /**
     * Non-null only between a permission request and its answer; onRequestPermissionsResult
     * invokes the callback and then clears it together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback=null;    // Callback specified when requesting geolocation permission
    private String geoOrigin=null;        // Origin specified when requesting geolocation permission

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website750083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access error or an exception thrown inside the call is swallowed, so the call quietly does
     * nothing. It also does nothing while webView is null, which is the case after
     * onRenderProcessGone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // Back steps through WebView history earlier, in onKeyDown; this runs only when there is
        // no history to go back to.
        super.onBackPressed();
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme only on the first creation of this instance.
        if (themeId == -1) themeId = ActivityHelper.getThemeId(this);
        
        // Set the toolbar title
        setToolbarTitle(R.string.Website750083_activity_title);
        
        //Setup the WebView
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are inner classes, so they read and write this activity's fields directly.
        webView.setWebChromeClient(new ChromeClient());
        // The setting is switched on only when geolocation is enabled and is otherwise left at its
        // default.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for example, package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility mode and third-party cookies are set only from API 21, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            // Plugin state is set only above API 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With zoom enabled, pinch zoom works but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to an app that views its URL and MIME type. If no activity accepts
        // it, IntentUtils.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Create the intent to start the activity and extract any passed parameters
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app993026.NAVIGATION_PAGE");
        }

        // A non-empty navigation page takes precedence over saved state; a missing or empty extra
        // falls through to restoring state or loading the default page.
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            //If a start page is specified, load it
            String startPage = "file:///android_asset/Website750083" + navigationPage;
            webView.loadUrl(startPage);
            
        } else {
            // If we have saved state, restore it
            if (savedInstanceState != null) {
                // Restores the back/forward list that onSaveInstanceState stored with saveState.
                webView.restoreState(savedInstanceState);
            }
            else {
                //Otherwise start with the default page
                webView.loadUrl(getString(R.string.Website750083_webview_content));
            }
        }

        // Show the content ad
        LinearLayout ll= (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is requested here and again in onDelayedAdLoad.
        AdLoader.showAd(this, ll, AdConfig.AdType.CONTENT, true);
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found refreshItem null,
        // so the spinner is started here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the content ad once ads may be loaded
        LinearLayout ll= (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.showAd(this, ll, AdConfig.AdType.CONTENT, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView's own history when it can. The null check
        // covers the case where the view was destroyed after its render process died.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
             // Refresh loads lastUrl rather than calling reload(), because after a load error the
             // current page is about:blank; reload() is used only when no page has started yet.
             case R.id.refresh:
                 if (webView != null) {
                    if (lastUrl != null) webView.loadUrl(lastUrl);
                    else webView.reload();
                 }
                 return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView, stopping cookie sync and clearing resumed together mark the
        // activity as hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;        // ensure dialogs etc only show when the Activity is visible
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie sync and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;        // Ensure dialogs etc only show when the Activity is visible
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are consumed only while a geolocation prompt is pending.
        if ((requestCode==LOCATION_PERMISSION_REQUEST_CODE) && (geoCallback!=null) && (geoOrigin!=null)) {
            // Check that we have been granted all permissions passed back
            boolean granted=true;
            // Access counts as granted only if at least one result came back and every result is
            // granted. For example, [GRANTED, DENIED] gives false, and an empty array, as from an
            // interrupted request, also counts as a denial.
            if (grantResults.length>0) {
                for (int r: grantResults) {
                   if (r != PackageManager.PERMISSION_GRANTED) {
                       granted=false;
                       break;
                   }
                }
            }
            else granted=false;

            // The third argument false tells the WebView not to remember the decision. Clearing
            // both fields means a later result with the same code falls through to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback=null;
            geoOrigin=null;
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; it is skipped if the view was destroyed after a
        // render crash.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }
 
    /**
     * Swaps the refresh item's action view for the progress layout; onPageFinished undoes this by
     * setting a null action view.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        /**
         * @see WebChromeClient#onGeolocationPermissionsShowPrompt(String, GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every origin is denied at once without any dialog.
            if (geolocationEnabled) {
                // Check if we have the required permission
                int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website750083.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website750083.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // The origin is granted immediately only if both fine and coarse location are
                // already held.
                if (( fineLocationPermission == PackageManager.PERMISSION_GRANTED) && (coarseLocationPermission == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // We don't have the required permission - check if we need to show a rationale to the user
                    geoCallback=callback;
                    geoOrigin=origin;

                    // The system request is shown directly only when neither permission needs a
                    // rationale; otherwise an explanatory dialog is shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website750083.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website750083.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // There is no need to show a rationale - simply ask the system to show the permission request
                        ActivityCompat.requestPermissions(Website750083.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    }
                    else {
                        // Show a rationale to the user instead
                        String message = getString(R.string.location_permission_request);

                        // Callback for button presses
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the origin at once. OK starts the system request,
                                // whose result arrives in onRequestPermissionsResult under
                                // LOCATION_PERMISSION_REQUEST_CODE.
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE:    //Was the positive or negative button pressed?
                                        // User has cancelled
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the Android system permission request dialog
                                        ActivityCompat.requestPermissions(Website750083.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;
                                }
                            }
                        };

                        // Callback for when the user cancels the dialog
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without pressing a button denies the origin,
                            // the same as Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User has cancelled
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                       // Build the dialog box to show to the user
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750083.this);
                        builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener);

                        // The dialog is non-blocking, so this method returns while the WebView's
                        // prompt is still unanswered.
                        builder.create().show();
                    }
                }
            }
            else callback.invoke(origin, false, false);
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last URL given to handleUri or sent to an external app, unlike lastUrl, which tracks
         * only pages that started loading in the WebView. The about:blank branch of handleUri
         * parses it to replay that navigation.
         */
        String lastLoadedUrl = "";  // Last URL attempted to load in the WebView
 
        /**
         * Reacts only when the failing URL is the main page in lastUrl, so failed sub-resources
         * are ignored. The page is replaced with about:blank; because onPageStarted skips
         * about:blank, lastUrl keeps the failed URL for Retry and Refresh.
         */
        private void showLoadError(final WebView view, String failingUrl){
            // Only show the dialog message if the failing URL is the page being loaded
            if ((lastUrl != null) && (lastUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");
   
                // To show the dialog, the Activity must be resumed otherwise an exception may be thrown
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Website750083.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            if (lastUrl!=null) view.loadUrl(lastUrl);
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,int which) {
                           dialog.dismiss ();
                       }
                    });
                    alertDialog.create().show();
                } 
            }
        }
 
        /**
         * Records the URI, builds the intent through IntentUtils.createIntent with the scheme and
         * starts it. Any exception shows a toast and returns false; the shown callers ignore the
         * result and treat the link as handled.
         */
        private boolean launchUri(Uri uri, String schemeName) {
            // Extract the destination URI and use it to launch the corresponding activity
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, schemeName);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
 
        /**
         * Works like launchUri but with an explicit intent action. A noAppMessage of 0 suppresses
         * the toast on failure.
         */
        private boolean launchAction(String action, Uri uri, int noAppMessage) {
            // Extract the destination URI and use it to launch the corresponding activity with
            // the specified action
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppMessage != 0) {
                    Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
   
        /**
         * Returns true when the WebView must not load the URI itself. The checks run in order: app
         * activity URIs, tel, sms/smsto (only while useExternalHandler is false), mailto, geo,
         * market, vnd.youtube, then either the external branch or the internal one. An earlier
         * match wins.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme=uri.getScheme();
            String url = uri.toString();

            // Check if the URI opens an activity of the app and if so, start the activity
            if (UriChecks.isActivityUri(uri)) {
                 // Activity URIs are consumed even when the start fails; the toast then shows the
                 // display form of the URI.
                 if (!IntentUtils.startActivityForUri(Website750083.this,uri)) {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                 }
                 lastLoadedUrl = uri.toString();
                 return true;
            }

            if ("tel".equals(scheme)) {
                // Call
                launchAction(Intent.ACTION_DIAL,  IntentFactory.adaptUri(UriChecks.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When external handling is on, sms and smsto skip this branch and are opened by the
            // external branch.
            if (!useExternalHandler && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                // SMS
                launchUri(IntentFactory.adaptUri(uri, 5432),scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                // Email
                launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                // Map location
                launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                // Market
                launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                // YouTube
                launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, every URI not matched above leaves the WebView except mivorio
            // URIs.
            if (useExternalHandler) {
                // Open the URI outside the WebView
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // Check if the Uri is an mivorio intent
                    if (UriChecks.isMivorioUri(uri)) {
                        lastLoadedUrl = url;
                        // An mivorio URI stays in the WebView even when external handling is on.
                        return false;   // An mivorio: intent should be passed back to the WebView
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // If no app can open the URL, a toast is shown, but the link is still
                        // consumed and recorded.
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // Attempt to display a message to the user
                    if (UriChecks.isMivorioUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = externalUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = url;
                    return true;
                }
            }
            else {
                // Let the WebView load its internal error page itself
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // Handle an attempt to navigate to "about:blank" as generated by showLoadError()
                    uri = Uri.parse(lastLoadedUrl);
                    String lastScheme = null;
                    if (uri != null) lastScheme = uri.getScheme();
                    boolean handled = false;

                    if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
                        handled = true;
                    }
                    if (handled && (uri != null)) {
                        handleUri(view, uri);
                    }
                    else {
                        view.loadUrl(lastLoadedUrl);
                    }

                    // Returns true so this navigation does not itself load about:blank.
                    return true;
                }
            }

            // Let the WebView load the URL
            lastLoadedUrl = url;
            return false;

        }
   
        @Override
        public void onLoadResource(WebView view, String url) {
        }
  
          @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and the spinner, then flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            // When the blank error page finishes, history is cleared, so canGoBack in onKeyDown is
            // false and back leaves the screen instead of returning to the failed page.
            if (url.equals("about:blank")) view.clearHistory();
        }
  
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the URL that failed survives for Retry and Refresh.
            if (!url.equals("about:blank")) lastUrl = url;
            loading = true;
            startRefreshAnimation();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoadError(view,failingUrl);
        }
   
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer overload reports the failing request, whose URL showLoadError compares
            // against lastUrl.
            showLoadError(view,request.getUrl().toString());
        }

        /**
         * Destroys the crashed view and nulls the field, so the null checks in onKeyDown, refresh,
         * onSaveInstanceState and invokeWebViewMethod skip it. Returning true tells the system the
         * crash was handled, so the app process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the crashed webview if it exists
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
   
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Pass the URI to the Uri handler
            return handleUri(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastLoadedUrl is set
            // to that value.
            if ((url == null) || (url.equals(""))) {
                lastLoadedUrl=url;
                return true;
            }
            return handleUri(view, Uri.parse(url));
        }
    }
}
