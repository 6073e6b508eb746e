/*
 * Handles the camera device opening, disconnecting or failing. On open it builds a capture request
 * aimed at the controller's image reader surface and creates a session for that one surface,
 * passing the request on to CaptureSessionCallback. A disconnect or an error closes the device;
 * only an error also calls fail.
 */
package app.kiosk;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.Collections;

public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final CameraController camera;

    public CameraDeviceCallback(CameraController camera) {
        this.camera = camera;
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        // stop may have run while the open was pending, so the device is closed here rather than
        // kept with the controller no longer running.
        if (!this.camera.running) {
            cameraDevice.close();
            return;
        }
        this.camera.cameraDevice = cameraDevice;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = this.camera.imageReader.getSurface();
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            CaptureRequest request = builder.build();
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CaptureSessionCallback(this, request), this.camera.backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            this.camera.fail(e);
        }
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        cameraDevice.close();
        // Cleared only when it is the current device, so a late callback from an earlier device
        // doesn't drop a newer one.
        if (this.camera.cameraDevice == cameraDevice) {
            this.camera.cameraDevice = null;
        }
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int error) {
        cameraDevice.close();
        if (this.camera.cameraDevice == cameraDevice) {
            this.camera.cameraDevice = null;
        }
        this.camera.fail(null);
    }
}
