/*
 * Mode 0 hands a failure message to the activity held in a PinStore's store; any other mode tears
 * down a CameraController, with arg as its HandlerThread.
 */
package app.kiosk;

import android.os.HandlerThread;

import uk.co.gartarix.kiosk.KioskActivity;

public final class CleanupRunnable implements Runnable {
    public final int mode; public final Object owner; public final Object arg;
    public CleanupRunnable(Object owner, Object arg, int mode) { this.mode = mode; this.owner = owner; this.arg = arg; }
    @Override public void run() { switch (mode) {
        case 0: {
            PinStore o = (PinStore) owner;
            ((KioskActivity) o.store).notifyPageFailure((String) arg);
            break;
        }
        default: {
            CameraController o = (CameraController) owner; HandlerThread t = (HandlerThread) arg;
            // Session, device and reader close in that order, each in its own try so one failure
            // doesn't keep the rest open; quitSafely still runs queued messages already due.
            try { if (o.captureSession != null) o.captureSession.close(); } catch (RuntimeException ignored) {}
            try { if (o.cameraDevice != null) o.cameraDevice.close(); } catch (RuntimeException ignored) {}
            try { if (o.imageReader != null) o.imageReader.close(); } catch (RuntimeException ignored) {}
            o.captureSession = null; o.cameraDevice = null; o.imageReader = null;
            if (t != null) t.quitSafely();
        }
    } }
}
