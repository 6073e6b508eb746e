/*
 * Runs the kiosk screen. onCreate builds a full-screen WebView, a hidden message strip and a 64dp
 * corner touch target, then either starts SetupActivity for an unconfigured tablet or loads the
 * stored address. A failed load goes through showLoadError, which blanks the page and schedules
 * failRetryTask with a doubling delay; a reload intent resets that delay and loads again.
 * startCamera opens a camera on its own HandlerThread only while the page is on the home origin,
 * and onRequestPermissionsResult routes dialog results by request code 8 or 7. onPause stops the
 * camera and network monitoring, and onDestroy clears every task posted to handler.
 */
package uk.co.gartarix.kiosk;

import app.kiosk.CameraController;
import app.kiosk.CameraDeviceCallback;
import app.kiosk.CleanupRunnable;
import app.kiosk.DismissListener;
import app.kiosk.DownloadBlocker;
import app.kiosk.FrameListener;
import app.kiosk.KioskChromeClient;
import app.kiosk.KioskPolicy;
import app.kiosk.KioskRunnable;
import app.kiosk.KioskWebViewClient;
import app.kiosk.LockScreenHelper;
import app.kiosk.LongClickConsumer;
import app.kiosk.NetworkRetryCallback;
import app.kiosk.PinStore;
import app.kiosk.PinTouchListener;
import app.kiosk.ScanBridge;
import app.kiosk.WindowHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The kiosk screen: one full-screen WebView, a message strip for load errors
 * and a hidden corner that leads to the admin settings.
 */
public class KioskActivity extends Activity {

  /**
   * Holds the WebView at index 0, under the message strip and the corner target, so those two
   * always draw on top.
   */
  public FrameLayout root;
  public WebView webView;
  public TextView messageView;

  /**
   * Its store is read as SharedPreferences for the "url" key. isConfigured decides whether
   * anything loads and whether setup is shown.
   */
  public PinStore settings;
  /**
   * Main-thread handler that carries failRetryTask and idleResetTask. onDestroy removes everything
   * posted to it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Non-null only while registered. setNetworkMonitoring relies on this to avoid registering twice
   * or unregistering nothing.
   */
  public NetworkRetryCallback networkCallback;

  /**
   * Created by startCamera for each start and kept while it runs. Its running flag stops a second
   * start from opening another camera thread.
   */
  public CameraController camera;
  /** True while waiting on the dialog asking to let the camera be used. */
  public boolean awaitingCameraPermission;
  /** A web page's camera request, waiting on the permission dialog. */
  public PermissionRequest pendingWebPermission;

  /**
   * Re-parsed from the stored address on every loadHomePage. startCamera compares the current
   * page's origin against it.
   */
  public Uri homeUrl;
  /**
   * Set true only in showLoadError and cleared only in loadHomePage.
   */
  public boolean loadFailed;
  /**
   * Delay for the next retry. showLoadError doubles it after posting, up to 60000. A successful
   * load does not reset it; only a reload intent sets it back to 5000.
   */
  public int retryDelayMs = 5_000;

  /** Posted after a failed load; the delay doubles from 5s up to 60s. */
  public final KioskRunnable failRetryTask = new KioskRunnable(this, 1);

  /** Posted five minutes after an outside screen is launched from the kiosk. */
  public final KioskRunnable idleResetTask = new KioskRunnable(this, 0);

  /** Recent tap times on the hidden top-left corner. */
  public final long[] timestamps = new long[5];
  /** Position in the tap times above. */
  public int tapIndex;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public final void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // From API 27 the helper calls are used. Older releases get lock-screen display and screen
    // wake-up from window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // Show over the lock screen and turn the screen on.
      LockScreenHelper.showWhenLocked(this);
      LockScreenHelper.turnScreenOn(this);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    settings = new PinStore((Activity) this);
    // The lockdown is applied on every create, not only when the device admin is enabled.
    KioskPolicy.applyLockdown(this);

    root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0E1116);
    setContentView(root);

    messageView = new TextView(this);
    messageView.setTextColor(0xFFFFC266);
    messageView.setBackgroundColor(0xEE4A2C0E);
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    messageView.setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(10));
    // The strip starts hidden; showLoadError is what makes it visible.
    messageView.setVisibility(View.GONE);
    FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    msgParams.bottomMargin = dpToPx(14);

    createWebView();
    // createWebView inserts the page at index 0, so the strip added afterwards still lies above
    // it.
    root.addView(messageView, msgParams);

    // An invisible 64dp target in the top-left corner for the admin gesture.
    View secretTap = new View(this);
    secretTap.setOnTouchListener(new PinTouchListener(this));
    // The target is added last, so it sits above the WebView and gets touches in that corner
    // first.
    root.addView(secretTap, new FrameLayout.LayoutParams(dpToPx(64), dpToPx(64), Gravity.TOP | Gravity.START));

    // On first run no page is loaded here. SetupActivity is started over this activity, which is
    // not finished, and onResume later loads the page once the tablet is configured.
    if (!settings.isConfigured()) {
      // Not set up yet: go to setup.
      startActivity(new Intent(this, SetupActivity.class));
      return;
    }
    loadHomePage();
  }

  /**
   * Builds a fresh WebView, destroying any earlier one first so root only ever holds one. The
   * settings allow a single window, block file and content URIs, zoom, mixed content and
   * third-party cookies, and keep JavaScript and DOM storage on for the page.
   */
  public final void createWebView() {
    if (webView != null) { root.removeView(webView); webView.destroy(); }
    webView = new WebView(this);
    webView.setBackgroundColor(0xFF0E1116);
    webView.setLongClickable(false);
    webView.setOnLongClickListener(new LongClickConsumer());
    webView.setHapticFeedbackEnabled(false);

    // This switch is static, so it applies to every WebView in the process, not just this one.
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setGeolocationEnabled(false);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    // Media may start playing without a user gesture.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setTextZoom(100);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setSaveFormData(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(webView, false);

    // The page reaches the ScanBridge object as window.BowlsKiosk. It is added before any loadUrl,
    // so the first page load already sees it.
    webView.addJavascriptInterface(new ScanBridge(this), "BowlsKiosk");
    webView.setWebViewClient(new KioskWebViewClient(this));
    webView.setWebChromeClient(new KioskChromeClient(this));
    webView.setDownloadListener(new DownloadBlocker());
    // Index 0 keeps the WebView beneath every other child of root, including after a rebuild.
    root.addView(webView, 0, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public final int dpToPx(int dp) {
    // Multiplies dp by the display density and rounds. For example, 64dp at density 2.0 gives 128
    // px, and 18dp at density 1.5 gives 27 px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /** The screen's current rotation in degrees. */
  @SuppressWarnings("deprecation")
  public static int getRotationDegrees(KioskActivity activity) {
    Display display;
    // From API 30 the activity's own display is used, falling back to the default display when the
    // activity is not attached to one. Older releases only have the default display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (activity.getDisplay() != null) {
        display = activity.getDisplay();
      } else {
        display = activity.getWindowManager().getDefaultDisplay();
      }
    } else {
      display = activity.getWindowManager().getDefaultDisplay();
    }
    int rotation = display.getRotation();
    // Maps the Surface rotation constants to degrees. ROTATION_0 and any other value give 0.
    return rotation == Surface.ROTATION_90 ? 90
        : rotation == Surface.ROTATION_180 ? 180
        : rotation == Surface.ROTATION_270 ? 270 : 0;
  }

  public final void loadHomePage() {
    // Cancels any scheduled retry first, so an earlier retry cannot fire after this load.
    handler.removeCallbacks(failRetryTask);
    // When the tablet is not configured nothing loads, and homeUrl and loadFailed keep their old
    // values.
    if (!settings.isConfigured()) return;
    String raw = ((SharedPreferences) settings.store).getString("url", "");
    homeUrl = Uri.parse(raw);
    // Cleared before the load starts, so it only turns true again if showLoadError runs for this
    // load.
    loadFailed = false;
    webView.loadUrl(homeUrl.toString());
  }

  /**
   * The retry waits the current retryDelayMs, which is then doubled up to the cap. Starting from
   * 5000, the retries come after 5s, 10s, 20s and 40s, then 60s every time after that.
   */
  public static void showLoadError(KioskActivity activity, String message) {
    activity.loadFailed = true;
    activity.messageView.setText(message);
    activity.messageView.setVisibility(View.VISIBLE);
    // Loading about:blank clears the failed page, so only the message strip shows over the
    // background.
    activity.webView.loadUrl("about:blank");
    // Removing first keeps a single retry pending, even when several errors arrive for one load.
    activity.handler.removeCallbacks(activity.failRetryTask);
    activity.handler.postDelayed(activity.failRetryTask, activity.retryDelayMs);
    activity.retryDelayMs = Math.min(60_000, activity.retryDelayMs * 2);
  }

  // ---- Camera ------------------------------------------------------------

  public final void startCamera() {
    // The camera starts only when the WebView shows a page with the same origin as homeUrl.
    // Otherwise the method returns without telling the page.
    String url = (webView == null) ? null : webView.getUrl();
    if (url == null || homeUrl == null
        || !KioskPolicy.isSameOrigin(homeUrl, Uri.parse(url))) return;
    // Without the permission, the flag marks request code 8 as the app's own request, so
    // onRequestPermissionsResult can call startCamera again if it is granted.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      awaitingCameraPermission = true;
      requestPermissions(new String[] { Manifest.permission.CAMERA }, 8);
      return;
    }
    // A new one for each start, so a stopped one's teardown, still queued on its own camera thread,
    // can't close what this start opens. The PinStore passed here is later read back as
    // controller.frameSink, and its store is cast to KioskActivity to reach the main handler.
    if (camera == null || !camera.running) camera = new CameraController(this, new PinStore(this));
    CameraController controller = camera;
    // If the camera is already running, a repeated call does nothing.
    if (controller.running) return;
    controller.running = true;
    controller.processing = false;
    (controller.backgroundThread = new HandlerThread("boules-camera")).start();
    controller.backgroundHandler = new Handler(controller.backgroundThread.getLooper());
    CameraManager manager = controller.activity.getSystemService(CameraManager.class);
    try {
      // Prefer a back-facing camera, else take the first one with a known facing.
      String cameraId = null;
      int facing = -1;
      // Cameras that report no facing are skipped; the first back-facing one ends the loop, and
      // otherwise the first with a known facing is kept. With facings FRONT, EXTERNAL, BACK the
      // result is BACK; with only FRONT and EXTERNAL it is FRONT.
      for (String id : manager.getCameraIdList()) {
        Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        if (lensFacing == null) continue;
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
          facing = lensFacing;
          cameraId = id;
          break;
        }
        if (cameraId == null) {
          facing = lensFacing;
          cameraId = id;
        }
      }
      // With no usable camera, the controller is stopped and a message is posted to the main
      // thread instead of throwing.
      if (cameraId == null) {
        controller.stop();
        handler.post(new CleanupRunnable(controller.frameSink, "This tablet has no camera.", 0));
        return;
      }
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
      Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // A missing sensor orientation counts as 0 degrees.
      int sensorOrientation = orientation == null ? 0 : orientation;
      // Only a front-facing lens is flagged as mirrored. Both values go to the frame listener.
      boolean mirrored = facing == CameraCharacteristics.LENS_FACING_FRONT;
      Size size = CameraController.chooseSize(
          characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
      // Frames arrive as YUV_420_888 at the chosen size, with at most two images held by the
      // reader at once.
      controller.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
      controller.imageReader.setOnImageAvailableListener(
          new FrameListener(controller, sensorOrientation, mirrored), controller.backgroundHandler);
      // openCamera returns at once. The outcome arrives later on CameraDeviceCallback, on the
      // camera thread.
      manager.openCamera(cameraId, new CameraDeviceCallback(controller), controller.backgroundHandler);
    } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
      // Access errors, permission errors and bad camera ids all end in controller.fail.
      controller.fail(e);
    }
  }

  public final void showAlert(String text) {
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton("OK", null)
        .create();
    // Every alert passes through makeDialogSecure, so it gets the secure flag and the shared
    // dismiss listener.
    makeDialogSecure(dialog);
    dialog.show();
  }

  /** Keeps the dialog's contents out of screenshots and the task switcher. */
  public final void makeDialogSecure(AlertDialog dialog) {
    if (dialog.getWindow() != null) {
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    // The dismiss listener is set even when the dialog has no window.
    dialog.setOnDismissListener(new DismissListener(this));
  }

  /** Passes a failure message to the page's bbKioskFail hook, if it has one. */
  public final void notifyPageFailure(String message) {
    // If there is no WebView yet, the message is dropped.
    if (webView == null) return;
    // JSONObject.quote turns the message into a quoted, escaped string literal, so quotes or
    // newlines in it cannot change the script. The && skips the call when the page defines no
    // bbKioskFail.
    webView.evaluateJavascript("window.bbKioskFail&&bbKioskFail(" + JSONObject.quote(message) + ")", null);
  }

  // ---- Network -----------------------------------------------------------

  public final void setNetworkMonitoring(boolean on) {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    // Without a ConnectivityManager, monitoring is skipped silently.
    if (cm == null) return;
    // The null checks make both directions idempotent, so repeated calls with the same value do
    // nothing.
    if (on && networkCallback == null) {
      networkCallback = new NetworkRetryCallback(this);
      cm.registerDefaultNetworkCallback(networkCallback);
    } else if (!on && networkCallback != null) {
      // An IllegalArgumentException from unregistering is ignored, and the field is cleared
      // regardless.
      try { cm.unregisterNetworkCallback(networkCallback); } catch (IllegalArgumentException ignored) {}
      networkCallback = null;
    }
  }

  // ---- Lifecycle ---------------------------------------------------------

  @Override
  public final void onResume() {
    super.onResume();
    // Returning to the kiosk cancels the idle task posted by launchExternal, so that task only
    // runs if five minutes pass away from this screen.
    handler.removeCallbacks(idleResetTask);
    hideSystemBars();
    KioskPolicy.startPinning(this);
    // Bars and pinning are applied even before setup. Loading and network monitoring wait for a
    // configured tablet.
    if (!settings.isConfigured()) return;
    // A null URL means this WebView has not loaded anything yet, as after coming back from setup
    // on first run.
    if (webView.getUrl() == null) loadHomePage();
    setNetworkMonitoring(true);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // The camera is stopped on every pause, so the page must call startCamera again after
    // resuming.
    if (camera != null) camera.stop();
    setNetworkMonitoring(false);
  }

  @Override
  public final void onDestroy() {
    // Passing null removes every posted callback and message, including both kiosk tasks, before
    // the WebView is destroyed.
    handler.removeCallbacksAndMessages(null);
    if (camera != null) camera.stop();
    if (webView != null) webView.destroy();
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only an intent with the reload extra does anything here: it resets the back-off to 5s and
    // loads the home page again.
    if (intent.getBooleanExtra("reload", false)) {
      retryDelayMs = 5_000;
      loadHomePage();
    }
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // 8: the app's own camera request; 7: a web page's camera request.
    if (requestCode == 8 && awaitingCameraPermission) {
      // The flag is cleared first, so a later result with code 8 is ignored unless startCamera
      // sets the flag again.
      awaitingCameraPermission = false;
      // An empty grantResults, as when the dialog is interrupted, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startCamera();
      } else {
        notifyPageFailure("The camera isn\u2019t allowed for this app.");
      }
      return;
    }
    // Code 7 answers the request held in pendingWebPermission, which is cleared first. A result
    // with nothing waiting does nothing.
    if (requestCode == 7) {
      PermissionRequest request = pendingWebPermission;
      if (request != null) {
        pendingWebPermission = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Only video capture is granted, whatever else the page asked for.
          request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } else {
          request.deny();
        }
      }
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The bars are hidden again whenever focus comes back, for example after a dialog closes.
    if (hasFocus) hideSystemBars();
  }

  @Override
  public final void onBackPressed() {
    // Back does nothing in the kiosk.
  }

  @SuppressWarnings("deprecation")
  public final void hideSystemBars() {
    // From API 30 the insets controller hides both bar types. Earlier releases use the older
    // system UI flags, where IMMERSIVE_STICKY hides bars again after a swipe shows them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowHelper.disableFitSystemWindows(getWindow());
      WindowInsetsController c = getWindow().getInsetsController();
      // If the window has no insets controller, the bars are left as they are.
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        WindowHelper.setSwipeBarsBehavior(c);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  public final void launchExternal(String action) {
    // As device owner, show the status bar again and leave lock task mode
    // so the outside screen can be used.
    if (KioskPolicy.isDeviceOwner(this)) {
      // Both calls can throw when the app is not allowed to make them. The exceptions are ignored
      // and the outside screen opens either way.
      try {
        getSystemService(DevicePolicyManager.class)
            .setStatusBarDisabled(new ComponentName(this, AdminReceiver.class), false);
      } catch (SecurityException ignore) {}
      try { stopLockTask(); } catch (IllegalStateException | SecurityException ignore) {}
    }
    // The Intent carries only the action, so the system chooses which activity handles it.
    startActivity(new Intent(action));
    // Five minutes later the idle task runs.
    handler.removeCallbacks(idleResetTask);
    // Removing first means each launch restarts the timer. onResume cancels it when the kiosk
    // comes back.
    handler.postDelayed(idleResetTask, 300_000L);
  }
}
