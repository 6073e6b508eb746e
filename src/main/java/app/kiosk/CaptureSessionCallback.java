/*
 * Finishes camera start-up once the capture session is configured. It records the session on the
 * controller and starts the repeating request that feeds the image reader, or passes any failure
 * to the controller's fail method.
 */
package app.kiosk;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraDeviceCallback deviceCallback;
    public final CaptureRequest request;

    public CaptureSessionCallback(CameraDeviceCallback deviceCallback, CaptureRequest request) {
        this.deviceCallback = deviceCallback;
        this.request = request;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // The controller may have stopped while the session was being configured; in that case the
        // session is closed rather than started.
        if (!this.deviceCallback.camera.running) {
            session.close();
        } else {
            CameraController camera = this.deviceCallback.camera;
            camera.captureSession = session;
            try {
                session.setRepeatingRequest(this.request, null, camera.backgroundHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                this.deviceCallback.camera.fail(e);
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        this.deviceCallback.camera.fail(null);
    }
}
