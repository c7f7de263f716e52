package com.mivorio.dev842139.app993026;

import android.net.Uri;

/**
 * Gives the URIs that the web screens hand to other apps the form those apps' intent filters
 * match.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI of a tel, sms, mailto, geo, market or vnd.youtube link. These reach here by their
     * lower-case scheme, already in the form their apps take, so the URI is handed on as it is.
     * The number the callers pass tags the kind of link; the form doesn't depend on it.
     */
    public static Uri adaptUri(Uri uri, int tag) {
        return uri;
    }

    /**
     * The URI of a link opened outside the WebView, which may have any scheme: in lower case, as
     * intent filters compare schemes case-sensitively and pages may write them in capitals.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
