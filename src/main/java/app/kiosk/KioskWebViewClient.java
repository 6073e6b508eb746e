/*
 * Keeps the WebView on the home origin and reports load state: navigations and subresource
 * requests elsewhere are blocked, TLS errors cancel the load, a crashed renderer is replaced, and
 * page events stop the camera, track loadFailed and reset the retry backoff.
 */
package app.kiosk;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import uk.co.gartarix.kiosk.KioskActivity;

public final class KioskWebViewClient extends WebViewClient {
    public final KioskActivity activity;
    public KioskWebViewClient(KioskActivity a) { activity = a; }

    public final boolean allowedUrl(Uri url) {
        String scheme = KioskPolicy.toLowerOrEmpty(url.getScheme());
        // Besides data, blob and about URLs, only URLs on homeUrl's origin pass, e.g. a link to
        // another host fails.
        return scheme.equals("data") || scheme.equals("blob") || scheme.equals("about")
                || KioskPolicy.isSameOrigin(activity.homeUrl, url);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        boolean ok = allowedUrl(r.getUrl());
        if (!ok) { Log.i("BoulesKiosk", "navigation blocked"); }
        // Returning true cancels the navigation, so a blocked link leaves the current page in
        // place.
        return !ok;
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // null lets the load go ahead; a blocked request gets an empty 403 reply instead of
        // reaching the network.
        return allowedUrl(r.getUrl()) ? null
                : new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null,
                        new ByteArrayInputStream(new byte[0]));
    }

    // Crashed renderer: restart it cleanly instead of dying with the app.
    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        Log.w("BoulesKiosk", "page crashed, starting it again");
        KioskActivity a = activity;
        a.createWebView();
        a.loadHomePage();
        // Returning true tells WebView the app handled the crash, so the app process isn't killed.
        return true;
    }

    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        // cancel makes the load fail instead of continuing past the certificate error.
        h.cancel();
    }

    @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        CameraController camera = activity.camera;
        if (camera != null) camera.stop();   // camera never outlives its page
        // about:blank is skipped so that loading it doesn't clear loadFailed.
        if (!"about:blank".equals(url)) activity.loadFailed = false;
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        if (r.isForMainFrame()) { KioskActivity.showLoadError(activity, "No connection to the club \u00b7 trying again"); }
    }
    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
        // Only main-frame 5xx replies count; a 404 page stays displayed as a normal load.
        if (r.isForMainFrame() && resp.getStatusCode() >= 500) {
            KioskActivity.showLoadError(activity, "The club's server isn't answering \u00b7 trying again");
        }
    }
    @Override public void onPageFinished(WebView v, String url) {
        if (!activity.loadFailed && !"about:blank".equals(url)) {
            activity.retryDelayMs = 5_000;   // working again: backoff resets
            activity.messageView.setVisibility(View.GONE);
        }
    }
}
