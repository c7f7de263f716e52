/*
 * Shows a web page in a WebView under a toolbar, starting from an asset page named by an intent
 * extra, from saved state, or from a URL string resource. UrlWebViewClient decides for each
 * navigation whether the WebView loads it or another app gets it through an intent. It records
 * pageUrl and lastUrl so that error retry, refresh and about:blank can return to the right page.
 * ChromeClient answers geolocation prompts, parking the callback and origin in fields until
 * onRequestPermissionsResult delivers the answer. The loading flag and refreshItem are shared
 * between page callbacks and menu creation because either can happen first, and the lifecycle
 * methods set resumed, which gates the connection error dialog.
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
import android.webkit.CookieManager;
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

public class Facebook68902 extends MivorioActivity {
	
	/**
	 * Static, so one helper is shared by every instance; here it is only consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved; onCreate fills it only in that case.
	 */
	int themeId = -1;
	private int pendingFlag = -1;
	/**
	 * Last URL, other than about:blank, that started loading; refresh and the error dialog's Retry
	 * reload it, and showConnectionError compares failing URLs against it.
	 */
	private String pageUrl;
	/**
	 * Private and only set here, so sms and smsto links go to launchIntent and the catch-all
	 * external branch of handleUrl is not taken.
	 */
	private boolean handleSchemesExternally = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
	 * can be built after a page has already started.
	 */
	private boolean loading = false;
	/**
	 * Private and only set here, so ChromeClient denies every location prompt and onCreate skips
	 * enabling geolocation on the WebView.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * A prompt waiting on the runtime permission dialog is parked in this field and locationOrigin
	 * until onRequestPermissionsResult answers and clears both.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * True between onResume and onPause; a connection error dialog is only built while it is true.
	 */
	private boolean resumed;

	/**
	 * Swaps the refresh menu item for the progress layout; before the menu exists it does nothing,
	 * and onCreateOptionsMenu calls it again once the item is known.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; any lookup or call
	 * failure is swallowed so the lifecycle callback that asked still completes.
	 */
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			// Use reflection to call WebView.onPause() and WebView.onResume()
			try {
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException ignored) {
			}
			catch (IllegalAccessException ignored) {
			}
			catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68902_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: deny at once when geolocation is off, allow at once when both
			// location permissions are already held, otherwise ask the user and answer later.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68902.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68902.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// The final false tells the WebView not to remember the decision, so each new
					// prompt comes through here again.
					callback.invoke(origin, true, false);
				}
				else {
					// A new prompt overwrites any earlier unanswered one, so only the latest
					// origin gets the eventual answer.
					locationCallback = callback;
					locationOrigin = origin;
					// A rationale dialog is shown first when the system says either permission
					// warrants an explanation.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68902.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Facebook68902.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Explain why the permission is needed
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks for both permissions with request code 1, which
								// onRequestPermissionsResult matches; Cancel denies the origin at
								// once.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									locationCallback.invoke(locationOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Ask permission
									ActivityCompat.requestPermissions(Facebook68902.this, locationPermissions, 1);
									break;
								default:
									break;
								}
							}
						};
						// Dismissing the dialog by back or outside touch also denies, so the
						// WebView is not left waiting for an answer.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Facebook68902.this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(onCancelListener).create().show();
					}
					else {
						// No explanation required; request permission directly
						ActivityCompat.requestPermissions(Facebook68902.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
  }

	/**
	 * Both location permissions are requested together, the same pair checked before prompting.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked callback is handled here; every other result,
		// including a late duplicate, goes to the superclass.
		if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Starts false so an empty result array, as from an interrupted request, counts as denial;
		// results [GRANTED, DENIED] also give false.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		// Answers the parked prompt and clears it, so a later result with code 1 falls through to
		// the superclass.
		locationCallback.invoke(locationOrigin, allGranted, false);
		locationCallback = null;
		locationOrigin = null;
	}

	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or sent out; the about:blank branch of handleUrl replays
		 * it.
		 */
		String lastUrl = "";

      	@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
        public final void onPageFinished(WebView view, String url) {
        	// Ends the loading state and puts the plain refresh icon back, then flushes cookies to
        	// storage.
        	loading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        	}
        	CookieSyncManager.getInstance().sync();
        	// Clearing history on the blank error page keeps Back from stepping onto it.
        	if (url.equals("about:blank")) {
        		view.clearHistory();
        	}
        }
 
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so pageUrl still holds the page that failed, which Retry and
            // refresh then reload.
            if (!url.equals("about:blank")) {
            	pageUrl = url;
            }
            loading = true;
            startLoadingIndicator();
        }

        @Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	showConnectionError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also reports subresource failures, but showConnectionError ignores any
            // URL other than pageUrl, so a failed image or script does not blank the page.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// The WebView cannot be used once its renderer is gone. Clearing the field makes the
        	// null checks in back, refresh, pause, resume and state saving skip it.
        	if (webView != null) {
				webView.destroy();
				webView = null;
			}
        	// Returning true keeps the app running after the render process is gone
        	return true;
		}

		/**
		 * Replaces the failed page with about:blank and offers Retry; the dialog is skipped while
		 * paused or finishing, but the page is still blanked.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
            // Only react if the failing URL is the current page
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
	            if (resumed && !isFinishing()) {
		            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68902.this);
		            builder.setTitle("No Internet connection");
		            builder.setMessage("Please check your connection and try again.");
		            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
				            if (pageUrl != null) {
					            // Try again
					            view.loadUrl(pageUrl);
				            }
			            }
		            });
		            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
		            });
		            builder.create().show();
	            }
            }
        }

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// Request-based overload; both shouldOverrideUrlLoading variants share handleUrl.
        	return handleUrl(view, request.getUrl());
        }

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing.
            if (url == null || url.equals("")) {
            	lastUrl = url;
            	return true;
            }
            
            return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Records lastUrl before trying, so about:blank can replay the link even if no app took
		 * it; any exception shows the given toast unless the id is 0 and returns false, a value
		 * handleUrl ignores.
		 */
		private boolean launchAction(final String action, final Uri uri, final int failMessageResId) {
			lastUrl = uri.toString();
			boolean result;

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (failMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
				}
				result = false;
			}

			return result;
		}

		/**
		 * Like launchAction, but the intent comes from IntentUtils.createIntent for the scheme,
		 * and a failure always shows the no-app toast.
		 */
		private boolean launchIntent(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			boolean result;

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				result = false;
			}

			return result;
		}

		/**
		 * Returns true when the URL is dealt with here and the WebView must not load it, false to
		 * let the WebView load it; branches are tried in order, so activity URIs win over every
		 * scheme check.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            final String urlString = uri.toString();

			boolean result;
            if (UriChecks.isActivityUri(uri)) {
            	// A failed launch only shows a toast; the URL is still consumed.
            	if (!IntentUtils.startActivityForUri(Facebook68902.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
            	result = true;
            	lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
            	// Open phone dial dialog
            	launchAction(Intent.ACTION_DIAL, IntentFactory.adaptUri(UriChecks.normalize(uri), 5432), R.string.dialer_not_available);
            	// Dial failure is reported by the toast inside launchAction, so true is returned
            	// either way.
            	result = true;
            }
            else if (!handleSchemesExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	// Open SMS dialog
            	launchIntent(IntentFactory.adaptUri(uri, 5432), scheme);
            	// With handleSchemesExternally true, sms and smsto skip this branch and reach the
            	// external branch below.
            	result = true;
			}
            else if ("mailto".equals(scheme)) {
            	// Open email dialog
            	launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5418), R.string.no_email_clients_configured);
            	result = true;
            }
            else if ("geo".equals(scheme)) {
            	// Open map
            	launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            	result = true;
            }
            else if ("market".equals(scheme)) {
            	// Open Google Play app
            	launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            	result = true;
            }
	        else if ("vnd.youtube".equals(scheme)) {
		        // Open YouTube app
		        launchAction(Intent.ACTION_VIEW, IntentFactory.adaptUri(uri, 5383), R.string.no_app_found_to_open_url);
		        result = true;
	        }
            else if (handleSchemesExternally) {
            	// In external mode isMivorioUri links stay in the WebView; others are converted
            	// and opened by another app, a missing app gives a toast, and any other exception
            	// reaches the catch below.
            	String urlToLaunch = null;
            	Uri processedUri = null;
            	try {
		            if (UriChecks.isMivorioUri(uri)) {
			            result = false;
			            lastUrl = urlString;
		            }
		            else {
			            processedUri = IntentFactory.toExternalUri(uri);
			            urlToLaunch = processedUri.toString();
			            try {
				            IntentUtils.openUrl(view.getContext(), urlToLaunch);
			            }
			            catch (ActivityNotFoundException e) {
				            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			            }
		            	result = true;
		            	lastUrl = urlToLaunch;
		            }
            	}
            	catch (Exception e) {
            		// Could not launch; report the failure
            		if (UriChecks.isMivorioUri(uri)) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            			lastUrl = urlString;
            		}
            		else if (processedUri != null) {
            			Toast.makeText(Facebook68902.this.getApplicationContext(),
				        		          getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(processedUri)),
				        		          Toast.LENGTH_SHORT).show();
            			lastUrl = urlToLaunch;
            		}
            		else {
            			Toast.makeText(Facebook68902.this.getApplicationContext(),
          		        		          getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
          		        		          Toast.LENGTH_SHORT).show();
            			lastUrl = urlString;
            		}
	            	result = true;
            	}
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
            	// This exact asset URL is left to the WebView without updating lastUrl.
            	result = false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
            	// Return to the last handled URL
            	Uri lastUri = Uri.parse(lastUrl);
	            if (lastUri != null) {
		            String lastUriScheme = lastUri.getScheme();
		            if ("mivorio".equals(lastUriScheme) ||
		                "tel".equals(lastUriScheme) ||
				        "mailto".equals(lastUriScheme) ||
				        "geo".equals(lastUriScheme) ||
		                "market".equals(lastUriScheme) ||
			            "vnd.youtube".equals((lastUriScheme)) ||
		                "sms".equals(lastUriScheme) ||
		                "smsto".equals(lastUriScheme))
		            {
		            	handleUrl(view, lastUri);
		            }
		            else {
		            	view.loadUrl(lastUrl);
		            }
	            }
	            else {
		            view.loadUrl(lastUrl);
	            }
            	result = true;
            }
            else {
            	// View the page
            	result = false;
            	// An ordinary page is loaded by the WebView and recorded as the last handled URL.
            	lastUrl = urlString;
            }

            return result;
		}
    }
	
	@Override
	public void onBackPressed() {
		// WebView history is walked in onKeyDown, so this only runs once there is nothing to go
		// back to.
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is resolved only if still unset.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Facebook68902_activity_title);

		// Created before any page loads, since onPageFinished, onPause and onResume all use the
		// shared instance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		// Clients and settings are all set before the first loadUrl below, so the first navigation
		// already goes through handleUrl.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			// enable location access for webview
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, built from the package
		// name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// From API 21 mixed HTTP content is allowed in compatibility mode and third-party cookies
		// are accepted.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Enable zoom if desired
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Enable downloads
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent,
						final String contentDisposition, final String mimetype,
						final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
			    try {
			    	startActivity(intent);
			    }
			    catch (ActivityNotFoundException e) {
			        // No app handles the download; fall back to opening the URL
				    IntentUtils.openUrl(Facebook68902.this.webView.getContext(), url);
			    } 
			}
		});
		
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev842139.app993026.NAVIGATION_PAGE");
		}
		if (navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Facebook68902_webview_content));
			}
		}
		else {
			webView.loadUrl("file:///android_asset/Facebook68902" + navigationPage);
		}
		
		// Ad banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call for the same layout and placement.
		AdHelper.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page started before the menu existed, the indicator is shown now, since
		// onPageStarted found no item.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; after a renderer crash webView is null and the key
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// pageUrl is preferred so that after an error swapped in about:blank, refresh
				// reloads the failed page rather than the blank one.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, so error callbacks arriving
		// while paused show no dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: the WebView resumes, syncing restarts and dialogs are allowed again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	protected void setContentView() {
		// The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView history saved here is what onCreate restores when no navigation extra is
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
