/*
 * Static helpers that turn a URL or URI into an intent: a browser view, an SMS intent chosen by
 * type, or a screen of this app named by the link's host.
 */
package com.mivorio.dev614087.app989456;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that take a link out of a screen.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent for a message link: sms: views a conversation, smsto: writes to the number. */
    public static Intent createIntent(Uri uri, String type) {
        // Any type other than "smsto", including null, gives a view intent.
        return new Intent("smsto".equals(type) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an app link, mivorio://&lt;screen class&gt;/&lt;page&gt;: the screen of this app, given the
     * page (with its leading slash) as its NAVIGATION_PAGE. False when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev614087.app989456.NAVIGATION_PAGE", page);
        }
        // Resolving first means a link that no screen answers returns false instead of throwing
        // ActivityNotFoundException from startActivity.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
