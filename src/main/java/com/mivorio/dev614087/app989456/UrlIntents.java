/*
 * Two static helpers prepare a URI before it is handed to another app: one lower-cases the scheme,
 * and the other swaps an intent: link for the web address it names as its fallback.
 */
package com.mivorio.dev614087.app989456;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Readies a link's URI for the intent that hands it to another app.
 */
public final class UrlIntents {

    private UrlIntents() {
    }

    /**
     * The URI with its scheme in lower case, as intent filters match it. The caller's code (5432,
     * 5418, 5383) is taken as given.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The address a browser opens for the URI: an intent: link's browser_fallback_url, else the URI. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // A malformed intent: link makes Intent.parseUri throw URISyntaxException, which
            // passes on to the caller. Without the fallback extra, the intent: URI is returned
            // unchanged.
            String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
            if (fallback != null) {
                return Uri.parse(fallback);
            }
        }
        return uri;
    }
}
