/*
 * Tests the kiosk activity's hold on its page and window. The WebView stays on the home origin,
 * refuses outside resources and SSL errors, and denies geolocation, pop-up windows and file
 * choosers. Failed main-frame loads show the message strip and retry with a doubling, capped
 * delay. A network return or a reload intent starts a new attempt, and a crashed renderer is
 * replaced. The window keeps the screen on, hides the system bars again after they are shown, and
 * marks dialogs and setup as secure.
 */
package uk.co.gartarix.kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gartarix.kiosk.Tablet.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.kiosk.ScanBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
  static ShadowWebView page(KioskActivity kiosk) { return shadowOf(kiosk.webView); }

  @Test public void freshTabletOpensSetupAndLoadsNothing() {
    KioskActivity kiosk = launch().get();
    // With no stored configuration, the kiosk starts setup instead of loading a page. Setup saved
    // with empty fields refuses the back button.
    Intent next = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    assertNull(page(kiosk).getLastLoadedUrl());
    SetupActivity setup = save("", "", "");
    setup.onBackPressed();
    assertFalse(setup.isFinishing());
  }

  @Test public void lockedPageStaysOnItsOrigin() {
    configure();
    KioskActivity kiosk = launch().get();
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());
    assertTrue(page(kiosk).getJavascriptInterface("BowlsKiosk") instanceof ScanBridge);
    WebViewClient client = page(kiosk).getWebViewClient();
    // true means the navigation is blocked. Only pages on the home origin may load in the main
    // frame.
    assertTrue(client.shouldOverrideUrlLoading(kiosk.webView, request("https://other.example/", true)));
    assertFalse(client.shouldOverrideUrlLoading(kiosk.webView, request(HOME + "/next", true)));
    WebResourceResponse blocked = client.shouldInterceptRequest(kiosk.webView,
        request("https://tracker.example/x.js", false));
    // A subresource from another origin gets an empty 403 response, while a null return lets
    // WebView load the request normally.
    assertEquals(403, blocked.getStatusCode());
    // Host case and an explicit default port do not change the origin. data:, blob: and
    // about:blank are allowed through.
    for (String ok : new String[] {"https://CLUB.example:443/a.js", "data:text/plain,x", "blob:x", "about:blank"}) {
      assertNull(ok, client.shouldInterceptRequest(kiosk.webView, request(ok, false)));
    }
    SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
    // SSL errors are cancelled, never proceeded with, and the back button does not leave the
    // kiosk.
    client.onReceivedSslError(kiosk.webView, ssl, null);
    assertTrue(((ShadowSslErrorHandler) Shadow.extract(ssl)).wasCancelCalled());
    kiosk.onBackPressed();
    assertFalse(kiosk.isFinishing());

    WebChromeClient chrome = page(kiosk).getWebChromeClient();
    boolean[] allowed = {true};
    chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
    assertFalse(chrome.onCreateWindow(kiosk.webView, false, true, null));
    assertFalse(chrome.onShowFileChooser(kiosk.webView, null, null));
  }

  /**
   * A host-lookup failure, the kind of error a main-frame load gets with no network.
   */
  static WebResourceError error() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "no route"; }
    };
  }

  @Test public void failedLoadRetriesWithDoublingDelay() {
    configure();
    ActivityController<KioskActivity> controller = launch();
    KioskActivity kiosk = controller.get();
    WebViewClient client = page(kiosk).getWebViewClient();
    client.onReceivedError(kiosk.webView, request(HOME, true), error());
    // The strip is shown and the WebView is sent to about:blank. The retry fires at exactly 5000
    // ms, not at 4999, and doubles the delay to 10 s.
    assertEquals(View.VISIBLE, kiosk.messageView.getVisibility());
    assertEquals("about:blank", page(kiosk).getLastLoadedUrl());
    idle(4_999);
    assertEquals("about:blank", page(kiosk).getLastLoadedUrl());
    idle(1);
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());
    assertEquals(10_000, kiosk.retryDelayMs);
    for (int i = 0; i < 4; i++) {
      // Doubling from 10 s would pass a minute within these four failures, yet the delay reads
      // 60_000, so it is held at one minute.
      client.onReceivedHttpError(kiosk.webView, request(HOME, true),
          new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    }
    assertEquals(60_000, kiosk.retryDelayMs);
    // Finishing about:blank counts as no success, so the strip stays up.
    client.onPageFinished(kiosk.webView, "about:blank");
    assertEquals(View.VISIBLE, kiosk.messageView.getVisibility());

    // A finished load hides the strip and resets the delay; a 404 is a page like any other.
    kiosk.loadHomePage();
    client.onPageStarted(kiosk.webView, HOME, null);
    client.onReceivedHttpError(kiosk.webView, request(HOME, true),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    client.onPageFinished(kiosk.webView, HOME);
    assertEquals(View.GONE, kiosk.messageView.getVisibility());
    assertEquals(5_000, kiosk.retryDelayMs);
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());

    // Network back: reloads only after a failed load.
    ConnectivityManager.NetworkCallback network = shadowOf(kiosk.getSystemService(ConnectivityManager.class))
        .getNetworkCallbacks().iterator().next();
    // The network callback reloads only after a failed load. After a good load, even with
    // about:blank showing, it leaves the page alone.
    kiosk.webView.loadUrl("about:blank");
    network.onAvailable(null);
    idle(0);
    assertEquals("about:blank", page(kiosk).getLastLoadedUrl());
    client.onReceivedError(kiosk.webView, request(HOME, true), error());
    network.onAvailable(null);
    idle(0);
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());

    // The reload intent resets the delay and loads again.
    kiosk.retryDelayMs = 40_000;
    kiosk.webView.loadUrl("about:blank");
    controller.newIntent(new Intent(kiosk, KioskActivity.class).putExtra("reload", true));
    assertEquals(5_000, kiosk.retryDelayMs);
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());
  }

  @Test public void crashedRendererGetsANewPageBeneathTheStrip() {
    configure();
    KioskActivity kiosk = launch().get();
    WebView old = kiosk.webView;
    // Returning true marks the crash as handled. The old view is destroyed and a new one is put at
    // index 0, below the message strip at index 1, before the home page loads again.
    assertTrue(page(kiosk).getWebViewClient().onRenderProcessGone(old, null));
    assertNotSame(old, kiosk.webView);
    assertTrue(shadowOf(old).wasDestroyCalled());
    assertEquals(3, kiosk.root.getChildCount());
    assertSame(kiosk.webView, kiosk.root.getChildAt(0));
    assertSame(kiosk.messageView, kiosk.root.getChildAt(1));
    assertEquals(HOME, page(kiosk).getLastLoadedUrl());
  }

  /**
   * The bars count as hidden when status bars are missing from the window's requested visible
   * types.
   */
  static boolean barsHidden(KioskActivity kiosk) {
    return (kiosk.getWindow().getInsetsController().getRequestedVisibleTypes()
        & WindowInsets.Type.statusBars()) == 0;
  }

  @Test public void windowIsKeptOnHiddenAndSecure() {
    configure();
    KioskActivity kiosk = launch().get();
    assertTrue((kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(shadowOf(kiosk).getShowWhenLocked());
    assertTrue(shadowOf(kiosk).getTurnScreenOn());
    assertTrue(barsHidden(kiosk));
    // Bars shown by other code are hidden again when the window regains focus.
    kiosk.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    assertFalse(barsHidden(kiosk));
    kiosk.onWindowFocusChanged(true);
    assertTrue(barsHidden(kiosk));

    kiosk.showAlert("Hello");
    AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    // Bars shown while a dialog is up are hidden again once it is dismissed and the main looper
    // has run.
    kiosk.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    dialog.dismiss();
    idle(0);
    assertTrue(barsHidden(kiosk));

    SetupActivity setup = save(HOME, "", "");
    assertTrue((setup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }
}
