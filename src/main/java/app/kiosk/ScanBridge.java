/*
 * Methods the page calls from script, on a WebView thread: start and stop are posted to the
 * activity's handler, while frameDone clears the camera's processing flag directly.
 */
package app.kiosk;

import android.webkit.JavascriptInterface;

import uk.co.gartarix.kiosk.KioskActivity;

public final class ScanBridge {
    public final KioskActivity activity;
    public ScanBridge(KioskActivity a) { activity = a; }
    @JavascriptInterface public void startScan() { activity.handler.post(new KioskRunnable(activity, 2)); }
    @JavascriptInterface public void stopScan() { activity.handler.post(new DeferredAction(this, 1)); }
    @JavascriptInterface public void frameDone() {
        CameraController camera = activity.camera;
        if (camera != null) camera.processing = false;
    }
}
