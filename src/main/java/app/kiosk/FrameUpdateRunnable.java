/*
 * Passes one camera frame (its size, rotation, mirroring and Base64 luma) to the page by calling
 * its bbKioskFrame script function; the store of owner must be the KioskActivity. If the WebView is missing or shows a page off the home
 * origin, the camera is stopped instead.
 */
package app.kiosk;

import android.net.Uri;
import android.webkit.WebView;

import uk.co.gartarix.kiosk.KioskActivity;

public final class FrameUpdateRunnable implements Runnable {
    public final PinStore owner; public final boolean flipped; public final int rotation; public final int width, height; public final String luma;
    public FrameUpdateRunnable(PinStore owner, boolean flipped, int rotation, int width, int height, String luma) {
        this.owner = owner; this.flipped = flipped; this.rotation = rotation; this.width = width; this.height = height; this.luma = luma;
    }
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
                + width + "," + height + "," + shown + "," + (flipped ? 1 : 0) + ",'"
                + luma + "')", null);
    }
}
