/*
 * Tests the camera path the page drives through the BowlsKiosk JavaScript bridge. startScan asks
 * for the camera permission and opens the back-facing camera on a background thread. Each frame's
 * luma plane reaches the page as a base64 argument to bbKioskFrame, with later frames held back
 * for a time. A shadow ImageReader hands out hand-built Frame images. settle runs the camera
 * thread's looper and then the main looper, so work the camera thread posts back completes before
 * the checks. Other tests cover failure messages, WebView permission requests, output size choice,
 * luma extraction and the rotation passed to the page.
 */
package uk.co.gartarix.kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gartarix.kiosk.Tablet.*;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import app.kiosk.CameraController;
import app.kiosk.FrameUpdateRunnable;
import app.kiosk.PinStore;
import app.kiosk.ScanBridge;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.FrameReader.class)
public class CameraTest {
  /** Frames read the screen's rotation, so activities get display-bound contexts as on a tablet. */
  @BeforeClass public static void activityContexts() {
    System.setProperty("robolectric.createActivityContexts", "true");
  }

  @AfterClass public static void plainContexts() {
    // Cleared after the class, so other test classes get ordinary contexts again.
    System.clearProperty("robolectric.createActivityContexts");
  }

  /** The host's camera frames: the next image the reader hands out. */
  @Implements(ImageReader.class)
  public static class FrameReader extends ShadowImageReader {
    /**
     * A single slot: acquireLatestImage hands it out and clears it, so each staged frame is read
     * once and later reads get null.
     */
    static Image next;

    @Implementation protected Image acquireLatestImage() {
      Image image = next;
      next = null;
      return image;
    }
  }

  /** A one-plane image, as a camera's luma plane arrives. */
  static final class Frame extends Image {
    /**
     * Frame's strides are what extractLuma must honour, and closed records whether the controller
     * released the image.
     */
    final int width, height, rowStride, pixelStride;
    final byte[] bytes;
    boolean closed;

    Frame(int width, int height, int rowStride, int pixelStride, byte[] bytes) {
      this.width = width; this.height = height; this.rowStride = rowStride;
      this.pixelStride = pixelStride; this.bytes = bytes;
    }
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() { closed = true; }
    @Override public Plane[] getPlanes() {
      return new Plane[] {new Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        // A fresh wrap over the same array on each call, starting at position 0, so each read of
        // the plane sees all the bytes.
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
      }};
    }
  }

  static void addCamera(String id, int facing, int orientation) {
    // Only lens facing and sensor orientation are set. These are the two values the controller's
    // camera choice and rotation are checked against.
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
    shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
    shadowOf(app().getSystemService(CameraManager.class)).addCamera(id, c);
  }

  static String script(KioskActivity kiosk) { return shadowOf(kiosk.webView).getLastEvaluatedJavascript(); }

  /** Runs what the camera thread and then the main thread have queued. */
  static void settle(KioskActivity kiosk) {
    // The thread is null until a scan has started. The camera thread runs first because its work
    // posts results to the main looper.
    if (kiosk.camera.backgroundThread != null) shadowOf(kiosk.camera.backgroundThread.getLooper()).idle();
    idle(0);
  }

  static void frame(KioskActivity kiosk, Frame frame) {
    FrameReader.next = frame;
    Surface surface = kiosk.camera.imageReader.getSurface();
    // Posting a canvas to the reader's surface is what makes the reader announce a new image. The
    // shadow then supplies FrameReader.next.
    Canvas canvas = surface.lockCanvas(null);
    surface.unlockCanvasAndPost(canvas);
    settle(kiosk);
  }

  /** Answers the open permission request as the system dialog does. */
  static void answerCamera(KioskActivity kiosk, int requestCode, boolean granted) {
    if (granted) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    // This key and a result of -1 route the answer into the activity's permission-result callback,
    // the same way a real permission dialog delivers it.
    shadowOf(kiosk).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, -1,
        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  static ScanBridge bridge(KioskActivity kiosk) {
    return (ScanBridge) shadowOf(kiosk.webView).getJavascriptInterface("BowlsKiosk");
  }

  static void scan(KioskActivity kiosk) {
    bridge(kiosk).startScan();
    idle(0);
    settle(kiosk);
  }

  @Test public void pageScanStreamsTheBackCamera() throws InterruptedException {
    configure();
    addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
    addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 90);
    ActivityController<KioskActivity> controller = launch();
    KioskActivity kiosk = controller.get();
    bridge(kiosk).startScan();
    idle(0);
    // The scan's permission request uses code 8, while the page's WebView request uses 7, so the
    // two answers can be told apart.
    assertEquals(8, shadowOf(kiosk).getLastRequestedPermission().requestCode);
    answerCamera(kiosk, 8, true);
    settle(kiosk);
    // Camera 1, the back-facing one, is chosen even though the front camera was registered first.
    assertEquals("1", kiosk.camera.cameraDevice.getId());
    assertNotNull(kiosk.camera.captureSession);

    // A second of idle makes sure the frame interval has passed before the first frame.
    idle(1_000);
    Frame first = new Frame(4, 2, 4, 1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    frame(kiosk, first);
    // The arguments are width 4, height 2, rotation 90 (back sensor at 90 with the screen
    // unrotated), mirror flag 0 and the eight luma bytes in base64.
    assertEquals("window.bbKioskFrame&&bbKioskFrame(4,2,90,0,'AQIDBAUGBwg=')", script(kiosk));
    assertTrue(first.closed);
    // A sentinel script: if a later frame is held back, the last evaluated script stays "shown".
    kiosk.webView.evaluateJavascript("shown", null);
    frame(kiosk, new Frame(1, 1, 1, 1, new byte[1]));
    assertEquals("shown", script(kiosk));
    // frameDone alone does not release the next frame at once. After 250 ms of idle the next frame
    // goes through.
    bridge(kiosk).frameDone();
    frame(kiosk, new Frame(1, 1, 1, 1, new byte[1]));
    assertEquals("shown", script(kiosk));
    idle(250);
    frame(kiosk, new Frame(1, 1, 1, 1, new byte[1]));
    assertEquals("window.bbKioskFrame&&bbKioskFrame(1,1,90,0,'AA==')", script(kiosk));

    // Stopping closes the session, device and reader on the camera thread, then ends that thread;
    // a start made while that thread is still busy with a frame keeps its own camera.
    CameraController stopped = kiosk.camera;
    HandlerThread cameraThread = stopped.backgroundThread;
    CountDownLatch busy = new CountDownLatch(1);
    // Blocks the old camera thread so the stop's cleanup is still queued behind it when the new
    // scan starts.
    stopped.backgroundHandler.post(() -> { try { busy.await(); } catch (InterruptedException e) {} });
    bridge(kiosk).stopScan();
    idle(0);
    assertFalse(stopped.running);
    scan(kiosk);
    // Releasing the latch lets the old thread finish its cleanup and quit, while the new scan's
    // session stays open.
    busy.countDown();
    cameraThread.join(5_000);
    assertFalse(cameraThread.isAlive());
    assertNull(stopped.captureSession);
    assertNull(stopped.cameraDevice);
    assertNull(stopped.imageReader);
    assertNotNull(kiosk.camera.captureSession);
    // Pausing the activity stops the camera, and so does a new page starting in the WebView.
    controller.pause();
    assertFalse(kiosk.camera.running);
    controller.resume();
    scan(kiosk);
    shadowOf(kiosk.webView).getWebViewClient().onPageStarted(kiosk.webView, HOME, null);
    assertFalse(kiosk.camera.running);

    // A restart lets frames through again; off the home origin a frame stops the camera and
    // startScan does nothing.
    scan(kiosk);
    kiosk.webView.loadUrl("https://other.example/");
    idle(1_000);
    frame(kiosk, new Frame(1, 1, 1, 1, new byte[1]));
    assertFalse(kiosk.camera.running);
    assertEquals("window.bbKioskFrame&&bbKioskFrame(1,1,90,0,'AA==')", script(kiosk));
    scan(kiosk);
    assertFalse(kiosk.camera.running);
  }

  @Test public void cameraFailuresReachThePage() {
    configure();
    KioskActivity kiosk = launch().get();
    bridge(kiosk).startScan();
    idle(0);
    answerCamera(kiosk, 8, false);
    // A refused permission reaches the page as a quoted JavaScript string passed to bbKioskFail.
    assertEquals("window.bbKioskFail&&bbKioskFail(\"The camera isn\u2019t allowed for this app.\")", script(kiosk));

    shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    // With the permission held but no camera registered, the failure is reported instead of a
    // session being opened.
    scan(kiosk);
    assertEquals("window.bbKioskFail&&bbKioskFail(\"This tablet has no camera.\")", script(kiosk));

    addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
    scan(kiosk);
    CameraDevice device = kiosk.camera.cameraDevice;
    // The shadow camera keeps its state callback in this field, which is read by reflection to
    // inject a device error.
    CameraDevice.StateCallback callback = ReflectionHelpers.getField(device, "mDeviceCallback");
    callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
    settle(kiosk);
    assertEquals("window.bbKioskFail&&bbKioskFail(\"The camera couldn\u2019t be opened.\")", script(kiosk));
  }

  /**
   * Records what the chrome client grants or denies, so tests can check the answer without a real
   * WebView.
   */
  static final class Request extends PermissionRequest {
    final String origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test public void pageCameraRequestsNeedTheHomeOriginAndVideoOnly() {
    configure();
    KioskActivity kiosk = launch().get();
    WebChromeClient chrome = shadowOf(kiosk.webView).getWebChromeClient();
    String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    Request waiting = new Request("https://club.example", video);
    chrome.onPermissionRequest(waiting);
    // A home-origin video request is held as pending until the system permission dialog answers,
    // and a denial there denies the page too.
    assertSame(waiting, kiosk.pendingWebPermission);
    assertEquals(7, shadowOf(kiosk).getLastRequestedPermission().requestCode);
    answerCamera(kiosk, 7, false);
    assertTrue(waiting.denied);

    Request cancelled = new Request("https://club.example", video);
    chrome.onPermissionRequest(cancelled);
    // A cancelled request is dropped from pending, so a later answer does not touch it.
    chrome.onPermissionRequestCanceled(cancelled);
    answerCamera(kiosk, 7, false);
    assertFalse(cancelled.denied);

    Request asked = new Request("https://club.example", video);
    chrome.onPermissionRequest(asked);
    answerCamera(kiosk, 7, true);
    assertArrayEquals(new String[] {video}, asked.granted);

    // Once the app holds the camera permission, a home-origin video request is granted at once.
    // Another origin, or audio asked for with the video, is denied.
    Request home = new Request("https://club.example", video);
    chrome.onPermissionRequest(home);
    assertArrayEquals(new String[] {video}, home.granted);
    Request other = new Request("https://other.example", video);
    chrome.onPermissionRequest(other);
    assertTrue(other.denied);
    Request withAudio = new Request("https://club.example", video, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(withAudio);
    assertTrue(withAudio.denied);
  }

  @Test public void chooseSizeTakesTheWidthClosestTo640() {
    StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
        .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080));
    // Neither 320 nor 1920 is taken, and the result is 640x480, the same as for a null map. Once
    // 720x480 is offered, it wins over 1280x720.
    assertEquals(new Size(640, 480), CameraController.chooseSize(sizes.build()));
    assertEquals(new Size(640, 480), CameraController.chooseSize(null));
    sizes.addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
        .addOutputSize(ImageFormat.YUV_420_888, new Size(720, 480));
    assertEquals(new Size(720, 480), CameraController.chooseSize(sizes.build()));
  }

  @Test public void extractLumaDropsRowPaddingAndPixelStride() {
    byte[] packed = {1, 2, 3, 4, 5, 6};
    assertArrayEquals(packed, CameraController.extractLuma(new Frame(3, 2, 3, 1, packed)));
    // With row stride 4 and width 3, one padding byte per row is skipped. With pixel stride 2,
    // every other byte is taken. The 11-byte buffer shows the last row need not carry trailing
    // padding (6 + 2·2 + 1).
    assertArrayEquals(packed, CameraController.extractLuma(new Frame(3, 2, 4, 1, new byte[] {1, 2, 3, 9, 4, 5, 6})));
    assertArrayEquals(packed, CameraController.extractLuma(new Frame(3, 2, 6, 2,
        new byte[] {1, 9, 2, 9, 3, 9, 4, 9, 5, 9, 6})));
  }

  @Test public void shownRotationFollowsTheScreenForFrontAndBackCameras() {
    configure();
    KioskActivity kiosk = launch().get();
    ShadowDisplay display = Shadow.extract(kiosk.getDisplay());
    display.setRotation(Surface.ROTATION_90);
    // With the screen at ROTATION_90 and a 270 sensor, the run with true expects rotation 0 with
    // mirror 1, matching (270 + 90) mod 360. The run with false expects 180, matching (270 − 90)
    // mod 360.
    new FrameUpdateRunnable(new PinStore(kiosk), true, 270, 4, 2, "x").run();
    assertEquals("window.bbKioskFrame&&bbKioskFrame(4,2,0,1,'x')", script(kiosk));
    new FrameUpdateRunnable(new PinStore(kiosk), false, 270, 4, 2, "x").run();
    assertEquals("window.bbKioskFrame&&bbKioskFrame(4,2,180,0,'x')", script(kiosk));
  }
}
