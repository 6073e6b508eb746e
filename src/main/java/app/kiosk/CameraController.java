/*
 * Holds the Camera2 state that the device, session and frame callbacks read and write: the running
 * and processing flags, the time of the last frame, the camera thread and its handler, and the
 * open reader, device and session. fail and stop tear this state down. The static helpers choose
 * an output size and copy the luma plane out for FrameListener.
 */
package app.kiosk;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;

import uk.co.gartarix.kiosk.KioskActivity;

/**
 * Camera2 state for KioskActivity: the camera thread, device, session and frame reader.
 */
public final class CameraController {
    public final KioskActivity activity;
    public final PinStore frameSink;

    /**
     * Volatile because these flags are shared across threads; once running is cleared, callbacks
     * that arrive later close whatever they open.
     */
    public volatile boolean running;
    public volatile boolean processing;
    public long lastFrameTime;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public ImageReader imageReader;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;

    public CameraController(KioskActivity activity, PinStore frameSink) {
        this.activity = activity;
        this.frameSink = frameSink;
    }

    public final void fail(Exception e) {
        if (e != null) Log.w("BoulesKiosk", "camera", e);
        // Read before stop clears it, so only the first failure posts the user message; a later
        // fail, after the camera has stopped, stays silent.
        boolean wasRunning = this.running;
        stop();
        if (wasRunning) {
            PinStore sink = this.frameSink;
            ((KioskActivity) sink.store).handler.post(new CleanupRunnable(sink, "The camera couldn\u2019t be opened.", 0));
        }
    }

    /** Stops the camera; cleanup runs on the camera thread if there is one, else right away. */
    public final void stop() {
        this.running = false;
        HandlerThread thread = this.backgroundThread;
        Handler scheduler = this.backgroundHandler;
        // The fields are cleared before the cleanup is scheduled, so a repeated stop finds no
        // handler and runs its cleanup directly.
        this.backgroundThread = null;
        this.backgroundHandler = null;
        CleanupRunnable cleanup = new CleanupRunnable(this, thread, 1);
        if (scheduler != null) {
            scheduler.post(cleanup);
            return;
        }
        cleanup.run();
    }

    /** Copies the Y (luma) plane into a tightly packed width * height array. */
    public static byte[] extractLuma(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = new byte[w * h];
        // Packed rows allow one bulk copy: 640x480 with rowStride 640 reads 307200 bytes at once.
        if (pixelStride == 1 && rowStride == w) {
            buf.get(out, 0, w * h);
        } else {
            byte[] rowData = new byte[rowStride];
            for (int y = 0; y < h; y++) {
                // With rowStride 704 and width 640, row y starts at y * 704 and only its first 640
                // bytes are kept; with pixelStride 2, every second byte is taken.
                buf.position(y * rowStride);
                // The last row may be shorter than rowStride.
                buf.get(rowData, 0, Math.min(rowStride, buf.remaining()));
                if (pixelStride == 1) {
                    System.arraycopy(rowData, 0, out, y * w, w);
                } else {
                    for (int x = 0; x < w; x++) out[y * w + x] = rowData[x * pixelStride];
                }
            }
        }
        return out;
    }

    /** YUV size 480 to 1280 px wide whose width is closest to 640; 640x480 if there is none. */
    public static Size chooseSize(StreamConfigurationMap map) {
        Size best = null;
        if (map != null) {
            for (Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                if (s.getWidth() >= 480 && s.getWidth() <= 1280
                        && (best == null || Math.abs(s.getWidth() - 640) < Math.abs(best.getWidth() - 640))) {
                    best = s;
                }
            }
        }
        return best != null ? best : new Size(640, 480);
    }
}
