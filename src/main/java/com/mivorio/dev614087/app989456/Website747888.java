/*
 * Displays a web page in the activity's WebView and decides where each link the page follows
 * should open. onCreate configures the WebView and attaches two inner clients. ChromeClient
 * answers storage quota and location prompts. PageClient tracks loading, shows an offline dialog
 * and sorts URLs into load-in-place or hand-off to another app. Shared fields tie them together:
 * currentUrl feeds refresh and error retry, isLoading and refreshItem drive the toolbar spinner,
 * and pendingGeoCallback/pendingGeoOrigin carry a location prompt across the runtime permission
 * request to onRequestPermissionsResult.
 */
package com.mivorio.dev614087.app989456;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website747888 extends MivorioActivity {
  /**
   * Requested together under request code 1; onRequestPermissionsResult grants the location prompt
   * only if every entry here comes back granted.
   */
  private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Assigned in onCreate and set to null by onDestroy or after a renderer crash, which is why the
   * key, menu, pause, resume and save handlers check it for null.
   */
  WebView webView;
  /**
   * Captured in onCreateOptionsMenu; its action view is expanded while a page loads and collapsed
   * when loading finishes.
   */
  MenuItem refreshItem;
  /**
   * -1 means not yet looked up; onCreate fills it once through AppInfo.
   */
  int appNameResId = -1;
  private int cachedIndex = -1;
  private boolean openSmsInternally = false;
  private boolean isLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * URL of the most recent page start other than about:blank; refresh and the offline dialog's
   * Retry both reload it.
   */
  private String currentUrl;
  /**
   * Lets showOfflineDialog skip the dialog while the activity is paused.
   */
  private boolean isResumed;
  /**
   * Holds a location prompt that is waiting on the system permission request;
   * onRequestPermissionsResult answers it with the origin stored alongside and then clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name at run time and calls it, so lifecycle
   * code can pass "onPause" or "onResume" as strings; a missing method or a throwing call is
   * swallowed and nothing happens.
   */
  private void invokeWebViewMethod(String methodName) {
    if (this.webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(this.webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Expanding the action view shows the spinner; if the menu does not exist yet,
   * onCreateOptionsMenu starts it later from isLoading.
   */
  protected final void startRefreshSpinner() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website747888_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAppNameResId(this);
    }
    setToolbarTitle(R.string.Website747888_activity_title);
    // The sync manager created here is the instance that onResume, onPause and onPageFinished
    // later fetch with getInstance.
    CookieSyncManager.createInstance(this);
    this.webView = findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new ChromeClient());
    // Geolocation is enabled in the settings only when geolocationEnabled is true; ChromeClient
    // also refuses every prompt when it is false.
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new PageClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed content compatibility mode and third-party cookies are set only on Lollipop and later,
    // where these calls exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // All four zoom and layout settings below follow zoomEnabled, so turning it off removes pinch
    // zoom as well as overview mode and the wide viewport; the on-screen zoom buttons stay hidden
    // either way.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is handed to any app that can view the URL with the reported MIME type; if none
    // exists, the URL is opened in a browser instead.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          Website747888.this.startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openInBrowser(Website747888.this.webView.getContext(), url);
        }
      }
    });
    String webViewContent = "";
    Intent intent = getIntent();
    if (intent != null) {
      webViewContent = intent.getStringExtra("com.mivorio.dev614087.app989456.NAVIGATION_PAGE");
    }
    if ((webViewContent == null) || (webViewContent.equals(""))) {
      if (savedInstanceState != null) {
        this.webView.restoreState(savedInstanceState);
      } else {
        this.webView.loadUrl(getString(R.string.Website747888_webview_content));
      }
    } else {
      this.webView.loadUrl("file:///android_asset/Website747888".concat(String.valueOf(webViewContent)));
    }
    // The banner is requested here and again from onDelayedAdLoad.
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshItem = menu.findItem(R.id.refresh);
    // A page may have started loading before the menu existed, when onPageStarted could not reach
    // the item, so the spinner is started here instead.
    if (this.isLoading) {
      startRefreshSpinner();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
  }

  @Override
  public void onDestroy() {
    if (this.webView != null) {
      // Destroying and nulling the WebView makes the null checks elsewhere skip work after
      // teardown.
      this.webView.destroy();
      this.webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps back through web history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (this.webView != null) {
          // Refresh loads currentUrl rather than reloading the current entry, so after an error
          // blanked the page it returns to the failed URL; reload is used only before any page has
          // started.
          if (this.currentUrl != null) {
            this.webView.loadUrl(this.currentUrl);
          } else {
            this.webView.reload();
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the WebView through reflection and stops cookie syncing; clearing isResumed keeps the
    // offline dialog from appearing in the background.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.isResumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a prompt still pending is handled here; any other result goes to
    // the superclass.
    if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // granted only if there are results and all of them are granted
    boolean granted = grantResults.length > 0;
    // An empty array, as from a cancelled request, counts as denied.
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }
    // The third argument false means the WebView does not remember the answer, so the origin is
    // asked again next time; clearing both fields afterwards sends any repeat result to the
    // superclass.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as in
    // the foreground.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.isResumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // The back/forward history saved here is what onCreate restores when no NAVIGATION_PAGE
      // extra is given.
      this.webView.saveState(outState);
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Receives browser-level callbacks from the WebView: database quota requests and location
   * permission prompts.
   */
  final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Every quota request is granted at twice the estimated size; an estimate of 5 MB yields a
      // 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With geolocation switched off, the page is refused at once and the user is never asked.
      if (!Website747888.this.geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }
      // Both fine and coarse location must already be granted to answer yes immediately; otherwise
      // the callback is parked in the activity fields and a system request follows, preceded by a
      // rationale dialog when the platform says one is due.
      if ((ContextCompat.checkSelfPermission(Website747888.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website747888.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
        callback.invoke(origin, true, false);
      } else {
        Website747888.this.pendingGeoCallback = callback;
        Website747888.this.pendingGeoOrigin = origin;
        if ((ActivityCompat.shouldShowRequestPermissionRationale(Website747888.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Website747888.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
          String message = Website747888.this.getString(R.string.location_permission_request);
          DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Only the positive button goes on to the system permission request.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  Website747888.this.pendingGeoCallback.invoke(Website747888.this.pendingGeoOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Website747888.this, Website747888.locationPermissions, 1);
                  break;
                default:
                  break;
              }
            }
          };
          // Dismissing the dialog without pressing a button counts as a denial, so the page still
          // receives an answer.
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Website747888.this.pendingGeoCallback.invoke(Website747888.this.pendingGeoOrigin, false, false);
            }
          };
          new AlertDialog.Builder(Website747888.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
        } else {
          ActivityCompat.requestPermissions(Website747888.this, Website747888.locationPermissions, 1);
        }
      }
    }
  }

  /**
   * Follows page loads for the spinner, replaces a failed page with an offline dialog and routes
   * each navigated URL; lastUrl holds the last URL it let load or launched, and is used to recover
   * when about:blank is navigated to.
   */
  final class PageClient extends WebViewClient {
    String lastUrl = "";

    private PageClient() {
    }

    private void showOfflineDialog(final WebView view, String failingUrl) {
      // Only an error for the page the user is on triggers this, so failing sub-resources with
      // other URLs are ignored. The page is blanked, and because onPageStarted skips about:blank,
      // currentUrl keeps the failed URL for Retry.
      if ((Website747888.this.currentUrl != null) && (Website747888.this.currentUrl.equals(failingUrl))) {
        view.loadUrl("about:blank");
        // The page is blanked either way, but the dialog appears only while the activity is
        // resumed and not finishing.
        if ((Website747888.this.isResumed) && (!Website747888.this.isFinishing())) {
          DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              if (Website747888.this.currentUrl != null) {
                view.loadUrl(Website747888.this.currentUrl);
              }
            }
          };
          DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          };
          AlertDialog.Builder builder = new AlertDialog.Builder(Website747888.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", retryListener);
          builder.setNegativeButton("Cancel", dismissListener);
          builder.create().show();
        }
      }
    }

    /**
     * Records the URI in lastUrl first, builds the intent through IntentHelper from the URI and a
     * type string (callers pass the scheme), and shows a toast and returns false if anything
     * throws.
     */
    private boolean openExternalIntent(Uri uri, String type) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, type);
        Website747888.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Website747888.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true when the URL was dealt with outside the WebView or blocked, and false to let
     * the WebView load it. Internal app links are checked first, then the tel, sms/smsto, mailto,
     * geo, market and vnd.youtube schemes, each handed to another app; what happens to the rest
     * depends on openSmsInternally.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // Internal links count as handled even when opening them fails, so the WebView never loads
      // them itself.
      if (UrlChecks.isInternalLink(uri)) {
        if (!IntentHelper.openInternalLink(Website747888.this, uri)) {
          Toast.makeText(Website747888.this.getApplicationContext(), Website747888.this.getString(R.string.failed_to_open_url, new Object[]{UrlChecks.getDisplayName(uri)}), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // tel links open the dialer with the number rather than placing a call; a toast follows if
        // no dialer exists.
        startIntent("android.intent.action.DIAL", UrlIntents.prepareUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // sms and smsto links are handed out here only when openSmsInternally is false; otherwise
      // they reach the branch below.
      if ((!Website747888.this.openSmsInternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        openExternalIntent(UrlIntents.prepareUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        startIntent("android.intent.action.VIEW", UrlIntents.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startIntent("android.intent.action.VIEW", UrlIntents.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startIntent("android.intent.action.VIEW", UrlIntents.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startIntent("android.intent.action.VIEW", UrlIntents.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In this branch, a URL accepted by UrlChecks.shouldLoadInWebView loads in the WebView; any
      // other URL is converted with UrlIntents.toExternalUri, opened in a browser and recorded in
      // lastUrl. If the check or the conversion throws, the code below picks a toast by how far it
      // got.
      if (Website747888.this.openSmsInternally) {
        String fallbackUrl = null;
        Uri fallbackUri = null;
        try {
          if (UrlChecks.shouldLoadInWebView(uri)) {
            this.lastUrl = url;
            return false;
          }
          fallbackUri = UrlIntents.toExternalUri(uri);
          fallbackUrl = fallbackUri.toString();
          try {
            IntentHelper.openInBrowser(view.getContext(), fallbackUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Website747888.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = fallbackUrl;
          return true;
        } catch (Exception e) {
          // any other failure is reported below
        }
        // The check is repeated to choose the message: a URL meant for the WebView is shown
        // shortened, a converted URI by its own display name (and still counts as handled), and
        // otherwise the original URI.
        if (UrlChecks.shouldLoadInWebView(uri)) {
          Toast.makeText(Website747888.this.getApplicationContext(), Website747888.this.getString(R.string.failed_to_open_url, new Object[]{UrlChecks.shortenForDisplay(UrlChecks.getDisplayName(uri))}), Toast.LENGTH_SHORT).show();
        } else if (fallbackUri != null) {
          Toast.makeText(Website747888.this.getApplicationContext(), Website747888.this.getString(R.string.failed_to_open_url, new Object[]{UrlChecks.getDisplayName(fallbackUri)}), Toast.LENGTH_SHORT).show();
          this.lastUrl = fallbackUrl;
          return true;
        } else {
          Toast.makeText(Website747888.this.getApplicationContext(), Website747888.this.getString(R.string.failed_to_open_url, new Object[]{UrlChecks.getDisplayName(uri)}), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = url;
        return true;
      } else {
        // The asset webkit directory is always left to the WebView.
        if ("file:///android_asset/webkit/".equals(url)) {
          return false;
        }
        if ("about:blank".equalsIgnoreCase(url)) {
          Uri historyUri = Uri.parse(this.lastUrl);
          boolean hasHistoryUri = false;
          if (historyUri != null) {
            String historyScheme = historyUri.getScheme();
            if (("mivorio".equals(historyScheme)) || ("tel".equals(historyScheme)) || ("mailto".equals(historyScheme)) || ("geo".equals(historyScheme)) || ("market".equals(historyScheme)) || ("vnd.youtube".equals(historyScheme)) || ("sms".equals(historyScheme)) || ("smsto".equals(historyScheme))) {
              hasHistoryUri = true;
            }
          }
          if (hasHistoryUri) {
            handleUrl(view, historyUri);
          } else {
            view.loadUrl(this.lastUrl);
          }
          return true;
        }
      }
      // Any URL not caught above is recorded and left to the WebView to load.
      this.lastUrl = url;
      return false;
    }

    /**
     * Sets lastUrl before launching so about:blank recovery can reopen the target; a resource id
     * of 0 suppresses the failure toast. Returns whether the activity started.
     */
    private boolean startIntent(String action, Uri uri, int errorStringResource) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Website747888.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorStringResource != 0) {
          Toast.makeText(Website747888.this.getApplicationContext(), errorStringResource, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Loading ended: the spinner is collapsed and cookies are flushed with sync.
      Website747888.this.isLoading = false;
      if (Website747888.this.refreshItem != null) {
        MenuItemCompat.collapseActionView(Website747888.this.refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      // Clearing history once the blank placeholder has loaded leaves no entry behind it, so
      // canGoBack in onKeyDown is false and Back leaves the activity.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so currentUrl keeps the real page for refresh and Retry.
      if (!url.equals("about:blank")) {
        Website747888.this.currentUrl = url;
      }
      Website747888.this.isLoading = true;
      Website747888.this.startRefreshSpinner();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The older callback passes the failing URL directly and the N overload below reads it from
      // the request; both feed showOfflineDialog.
      showOfflineDialog(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      showOfflineDialog(view, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The crashed WebView is destroyed and nulled; returning true reports the crash as handled,
      // so the app process keeps running.
      if (Website747888.this.webView != null) {
        Website747888.this.webView.destroy();
        Website747888.this.webView = null;
      }
      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads delegate to handleUrl; the String overload below also blocks null or empty
      // URLs and stores them in lastUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      if ((url == null) || (url.equals(""))) {
        this.lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }
  }
}
