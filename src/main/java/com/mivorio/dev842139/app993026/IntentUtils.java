package com.mivorio.dev842139.app993026;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what the links of the web screens lead to: other apps, or the app's own screens.
 */
public final class IntentUtils {

    /** The page a web screen opens from its assets instead of its content URL. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev842139.app993026.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens the URL in the app that views it, e.g. the browser.
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Outside an activity there is no task to start it in
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An sms or smsto link opens a new message to its number; other links are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the screen a mivorio:Screen/page link names, with the page (if any) as its
     * navigation page. Returns false when the app has no such screen.
     */
    public static boolean startActivityForUri(Activity activity, Uri uri) {
        String path = UriChecks.getScreenPath(uri);
        int slash = path.indexOf('/');
        String screen = slash < 0 ? path : path.substring(0, slash);
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (slash >= 0) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, path.substring(slash));
        }
        try {
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
