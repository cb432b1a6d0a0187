/*
 * Drives the Website747888 screen the way a user reaches it: tapHomeEntry clicks its title in the
 * home list and takes the intent the home starts. open then builds the screen from that intent and
 * fetches its WebView and client. Page events, link taps, errors and downloads are fed in by
 * calling the client and listener callbacks directly, with no network. Results are read from
 * Robolectric's records of loaded URLs, started intents, toasts and dialogs. started pops one
 * recorded intent per call, so a test that starts several activities must take their intents in
 * order.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website747888Test {

    private static final String PAGE = "com.mivorio.dev614087.app989456.NAVIGATION_PAGE";
    /**
     * Only ever passed to callbacks, so any http URL would do.
     */
    private static final String URL = "https://www.example.com/next";

    private Website747888 screen;
    private WebView web;
    private WebViewClient client;

    /** Taps the screen's entry in the home list and starts the intent the home sends. */
    private Intent tapHomeEntry() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String title = home.getString(R.string.Website747888_activity_title);
        for (int i = 0; i < list.getCount(); i++) {
            // If no item equals the title, nothing is clicked and the method returns null.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return shadowOf(home).getNextStartedActivity();
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Website747888.class, intent).setup().get();
        // Runs anything the screen posted while starting, before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        web = (WebView) screen.findViewById(R.id.webView1);
        // The client the screen installed; the tests call its callbacks in place of a real page.
        client = shadowOf(web).getWebViewClient();
    }

    private Intent started() {
        // Removes and returns the oldest intent not yet taken, or null when none is left.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void noAppOpensAnything() {
        // From here on, startActivity throws ActivityNotFoundException for any intent with no
        // matching activity, which drives the screen's fallbacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void opensTheDefaultPageUnderItsTitle() {
        open(tapHomeEntry());
        assertEquals("Website", screen.getSupportActionBar().getTitle().toString());
        // With no page extra, the screen loads its configured webview_content string.
        assertEquals(screen.getString(R.string.Website747888_webview_content), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void navigationPageLoadsFromTheAssets() {
        open(tapHomeEntry().putExtra(PAGE, "/about.html"));
        assertEquals("file:///android_asset/Website747888/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentUrlWithTheSpinner() {
        open(tapHomeEntry());
        client.onPageStarted(web, URL, null);
        // The refresh item shows its spinner as an expanded action view while a page loads, and
        // collapses it when loading ends.
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(web, URL);
        assertFalse(screen.refreshItem.isActionViewExpanded());
        screen.onOptionsItemSelected(screen.refreshItem);
        // The WebView never actually loaded URL, so the refresh must take it from the page
        // callbacks above.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughTheHistoryThenLeaves() {
        open(tapHomeEntry());
        shadowOf(web).pushEntryToHistory("https://www.example.com/");
        shadowOf(web).pushEntryToHistory(URL);
        pressBack();
        // With two history entries, the first press goes back once and keeps the screen open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        // Now at the first entry, the second press has nothing to go back to, so it finishes the
        // screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backLeavesAfterTheRendererIsGone() {
        open(tapHomeEntry());
        // Returning true claims the crash as handled; the back press afterwards must finish the
        // screen instead of navigating the dead WebView.
        assertTrue(client.onRenderProcessGone(web, null));
        pressBack();
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends a full press, down then up, whichever half the screen acts on.
     */
    private void pressBack() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void upReturnsToTheHome() {
        open(tapHomeEntry());
        // Up starts HomeActivity explicitly and closes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksGoToTheirIntents() {
        open(tapHomeEntry());
        // Each row holds the link, the expected action and the expected data. tel is dialed with
        // its hyphen removed, sms is viewed and smsto is sent.
        String[][] links = {
            {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100"},
            {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
            {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
            {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
            {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent intent = started();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
        }
        // A mivorio link names a screen by its host and a page by its path, and opens that screen
        // with the path in PAGE.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Website747888/about.html"));
        Intent internal = started();
        assertEquals(Website747888.class.getName(), internal.getComponent().getClassName());
        assertEquals("/about.html", internal.getStringExtra(PAGE));
        // Ordinary web URLs return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
    }

    @Test
    public void linksNoAppCanOpenShowTheirToasts() {
        open(tapHomeEntry());
        noAppOpensAnything();
        // With no app able to open anything, each scheme shows its own toast. sms and vnd.youtube
        // share the generic one, and an unknown screen names its host and path.
        String[][] links = {
            {"tel:555", "No dialer is available."},
            {"sms:555", "No app found to open this link."},
            {"mailto:a@example.com", "No email client is set up."},
            {"geo:0,0", "No app found to open this map location."},
            {"market://details?id=x", "No app found to open this store link."},
            {"vnd.youtube:abc", "No app found to open this link."},
            {"mivorio://NoSuchScreen/x", "Failed to open NoSuchScreen/x"},
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastUrl() {
        open(tapHomeEntry());
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
        // about:blank is not loaded; it is replaced by the last URL the client saw, here URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "tel:555");
        // Discards the first dial intent so that the next call sees only the replay.
        started();
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        // The replayed tel link is started again rather than loaded.
        assertEquals("tel:555", started().getDataString());
    }

    @Test
    public void emptyUrlsAreSwallowedAndTheWebkitAssetsLoad() {
        open(tapHomeEntry());
        assertTrue(client.shouldOverrideUrlLoading(web, ""));
        // The cast selects the String overload, since a bare null would be ambiguous with the
        // WebResourceRequest overload.
        assertTrue(client.shouldOverrideUrlLoading(web, (String) null));
        // The webkit asset folder is left to the WebView, and none of these three calls starts an
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/webkit/"));
        assertNull(started());
    }

    @Test
    public void aFailedPageOffersRetry() {
        open(tapHomeEntry());
        client.onPageStarted(web, URL, null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", URL);
        // On error, the WebView is pointed at about:blank and a dialog offers Retry.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog buttons hand their clicks to a handler on the main looper, so the retry runs only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Retry reloads the URL that failed.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDownloadGoesToItsAppElseTheBrowser() {
        open(tapHomeEntry());
        String file = "https://www.example.com/a.pdf";
        shadowOf(web).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1);
        // While any intent resolves, the download opens as a VIEW intent carrying its mime type.
        assertEquals("application/pdf", started().getType());
        noAppOpensAnything();
        // A browser activity registered only for this test, taking https VIEW intents with the
        // default and browsable categories. Once the typed intent fails, only this activity can
        // open the file.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(web).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1);
        Intent intent = started();
        // The fallback intent carries the URL with no type, so a browser matches it.
        assertNull(intent.getType());
        assertEquals(file, intent.getDataString());
    }

    @Test
    public void geolocationIsRefusedWhileItIsOff() {
        open(tapHomeEntry());
        // Starts at true, so the test fails unless the callback is called with false.
        final boolean[] answer = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);
    }
}
