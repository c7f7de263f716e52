package com.mivorio.dev842139.app993026;

import android.net.Uri;

/**
 * Tells the kinds of links on the web screens apart and gives their forms for messages and
 * intents. In-app links have the form mivorio:Screen or mivorio:Screen/page.html (also with //
 * after the colon), where Screen is the simple class name of one of the app's screens.
 */
public final class UriChecks {

    /** Longest display URL in a message; longer ones are cut with an ellipsis. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriChecks() {
    }

    /** Any link of the app's own mivorio: scheme. */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A mivorio: link that names a screen to open. */
    public static boolean isActivityUri(Uri uri) {
        return isMivorioUri(uri) && getScreenPath(uri).length() > 0;
    }

    /** What follows "mivorio:" with the leading slashes dropped: Screen or Screen/page. */
    static String getScreenPath(Uri uri) {
        String path = uri.getSchemeSpecificPart();
        if (path == null) return "";
        while (path.startsWith("/")) path = path.substring(1);
        return path;
    }

    /**
     * A tel: link as dialers take it: tel://123 is often written for tel:123, and the dialer
     * would read the slashes as part of the number.
     */
    public static Uri normalize(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number != null && number.startsWith("//")) {
            return Uri.parse(uri.getScheme() + ":" + number.substring(2));
        }
        return uri;
    }

    /** The link as a user reads it, with %-escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a display URL to a length that fits a toast. */
    public static String formatDisplayUrl(String displayUrl) {
        if (displayUrl.length() <= MAX_DISPLAY_LENGTH) return displayUrl;
        return displayUrl.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
