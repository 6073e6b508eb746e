/*
 * Main-thread task whose mode decides what self is: 0 expects a NetworkRetryCallback and reloads
 * only after a failed load, resetting the backoff; other values expect a ScanBridge and stop the
 * camera if one exists.
 */
package app.kiosk;

import uk.co.gartarix.kiosk.KioskActivity;

public final class DeferredAction implements Runnable {
    public final int n; public final Object self;
    public DeferredAction(Object self, int n) { this.n = n; this.self = self; }
    @Override public void run() { switch (n) {
        case 0: {
            KioskActivity a = ((NetworkRetryCallback) this.self).activity;
            if (a.loadFailed) { a.retryDelayMs = 5_000; a.loadHomePage(); }
            break;
        }
        default: {
            CameraController camera = ((ScanBridge) this.self).activity.camera;
            if (camera != null) camera.stop();
        }
    } }
}
