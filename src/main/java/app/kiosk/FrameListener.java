/*
 * Turns camera frames into Base64 strings of their luma bytes and posts each one, together with
 * the frame size and this listener's fixed rotation and front-camera flag, to the kiosk activity's
 * handler. Flags and a timestamp shared on the CameraController throttle delivery.
 */
package app.kiosk;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Base64;

import uk.co.gartarix.kiosk.KioskActivity;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
    public final CameraController camera;
    public final int rotation;
    public final boolean front;

    public FrameListener(CameraController camera, int rotation, boolean front) {
        this.camera = camera;
        this.rotation = rotation;
        this.front = front;
    }

    @Override
    public final void onImageAvailable(ImageReader r) {
        // Takes the newest frame and discards older queued ones, so a slow consumer gets a fresh
        // frame rather than a backlog.
        Image image = r.acquireLatestImage();
        if (image == null) return;
        try {
            long now = SystemClock.elapsedRealtime();
            // At most one frame in flight, and no more than one every 250 ms.
            if (!camera.running || camera.processing || now - camera.lastFrameTime < 250) return;
            camera.lastFrameTime = now;
            // Set before posting, so later frames are dropped until this flag is cleared again.
            camera.processing = true;
            PinStore sink = camera.frameSink;
            int w = image.getWidth(), h = image.getHeight();
            byte[] buf = CameraController.extractLuma(image);
            String b64 = Base64.encodeToString(buf, Base64.NO_WRAP);
            ((KioskActivity) sink.store).handler.post(new FrameUpdateRunnable(sink, front, rotation, w, h, b64));
        } finally {
            // Every acquired image is closed, throttled ones included, which returns its buffer to
            // the reader.
            image.close();
        }
    }
}
