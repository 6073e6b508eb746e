/*
 * Passes one camera frame's placement to the page by calling its bbKioskFrame script function; the
 * store of owner must be the KioskActivity. If the WebView is missing or shows a page off the home
 * origin, the camera is stopped instead.
 */
package app.kiosk;

import android.net.Uri;
import android.webkit.WebView;

import uk.co.gartarix.kiosk.KioskActivity;

public final class FrameUpdateRunnable implements Runnable {
    public final PinStore owner; public final boolean flipped; public final int rotation; public final int left, top; public final String frameId;
    public FrameUpdateRunnable(PinStore o, boolean f, int r, int l, int t, String id) { owner = o; flipped = f; rotation = r; left = l; top = t; frameId = id; }
    @Override public void run() {
        KioskActivity a = (KioskActivity) owner.store;
        WebView wv = a.webView;
        String page = wv == null ? null : wv.getUrl();
        if (wv == null || page == null || a.homeUrl == null
                || !KioskPolicy.isSameOrigin(a.homeUrl, Uri.parse(page))) {
            a.camera.stop();
            return;
        }
        // Example with rotation 90 and getRotationDegrees 270: flipped gives (270+90)%360 = 0,
        // otherwise (90-270+360)%360 = 180.
        int shown = flipped
                ? (KioskActivity.getRotationDegrees(a) + rotation) % 360
                : (rotation - KioskActivity.getRotationDegrees(a) + 360) % 360;
        a.webView.evaluateJavascript("window.bbKioskFrame&&bbKioskFrame("
                + left + "," + top + "," + shown + "," + (flipped ? 1 : 0) + ",'"
                + frameId + "')", null);
    }
}
