/*
 * Main-thread task whose mode decides what owner is: 0 expects a NetworkRetryCallback and reloads
 * only after a failed load, resetting the backoff; other values expect a ScanBridge and stop the
 * camera if one exists.
 */
package app.kiosk;

import uk.co.gartarix.kiosk.KioskActivity;

public final class DeferredAction implements Runnable {
    public final int mode; public final Object owner;
    public DeferredAction(Object owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override public void run() { switch (mode) {
        case 0: {
            KioskActivity a = ((NetworkRetryCallback) this.owner).activity;
            if (a.loadFailed) { a.retryDelayMs = 5_000; a.loadHomePage(); }
            break;
        }
        default: {
            CameraController camera = ((ScanBridge) this.owner).activity.camera;
            if (camera != null) camera.stop();
        }
    } }
}
