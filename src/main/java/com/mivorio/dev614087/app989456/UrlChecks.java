/*
 * Static helpers that classify a Uri by its scheme and turn it into text. getDisplayName strips
 * the scheme, toDialUri builds a dial URI from that text, and shortenForDisplay cuts long text for
 * a toast.
 */
package com.mivorio.dev614087.app989456;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * What kind of link a URI is, and how it reads in a message.
 */
public final class UrlChecks {

    private static final int DISPLAY_LENGTH = 40;

    private UrlChecks() {
    }

    /** A link to a screen of this app. */
    public static boolean isInternalLink(Uri uri) {
        // The scheme comparison is case-sensitive, and a URI with no scheme gives null, which
        // counts as false.
        return "mivorio".equals(uri.getScheme());
    }

    /** The URI without its scheme, decoded, e.g. "example.com/page" or "alice@example.com". */
    public static String getDisplayName(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        // When the URI has no scheme-specific part, the whole string is shown instead.
        if (part == null) {
            return uri.toString();
        }
        return part.startsWith("//") ? part.substring(2) : part;
    }

    /** The number of a tel: link without its separators, as the dialer takes it. */
    public static Uri toDialUri(Uri uri) {
        // For example, "tel:555-0100" gives "tel:5550100".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(getDisplayName(uri)), null);
    }

    /** Whether the WebView shows this URI itself. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** The text, cut to a length that fits a toast. */
    public static String shortenForDisplay(String text) {
        // Text over 40 characters keeps its first 39 plus an ellipsis character, so the result is
        // exactly 40 characters long.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}
