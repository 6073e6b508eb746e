package uk.co.gartarix.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the tablet as the app's own screens set it up and use it. */
final class Tablet {
  static final String HOME = "https://club.example/tablet";

  static Application app() { return RuntimeEnvironment.getApplication(); }

  static SharedPreferences prefs() { return app().getSharedPreferences("kiosk", 0); }

  static void makeDeviceOwner() {
    shadowOf(app().getSystemService(DevicePolicyManager.class))
        .setDeviceOwner(new ComponentName(app(), AdminReceiver.class));
  }

  /** Starts the kiosk with the intent the launcher uses. */
  static ActivityController<KioskActivity> launch() {
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    return Robolectric.buildActivity(KioskActivity.class, launch).setup();
  }

  /** Fills in and saves the setup screen; returns it. */
  static SetupActivity save(String url, String pin, String again) {
    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    setup.addressField.setText(url);
    setup.pinField.setText(pin);
    setup.pinConfirmField.setText(again);
    find(setup, "Save and start").performClick();
    return setup;
  }

  static void configure() { save(HOME, "2468", "2468"); }

  /** The view on the activity's screen that shows {@code text}, or null. */
  static View find(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Taps the hidden corner {@code taps} times, {@code gapMs} apart. */
  static void tapCorner(KioskActivity kiosk, int taps, long gapMs) {
    View corner = kiosk.root.getChildAt(kiosk.root.getChildCount() - 1);
    for (int i = 0; i < taps; i++) {
      idle(gapMs);
      long now = SystemClock.uptimeMillis();
      corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
      corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
  }

  /** Opens the PIN dialog with the gesture and enters {@code pin}; returns the dialog shown next. */
  static AlertDialog enterPin(KioskActivity kiosk, String pin) {
    tapCorner(kiosk, 5, 100);
    return answerPin(ShadowAlertDialog.getLatestAlertDialog(), pin);
  }

  /** Types {@code pin} into an open PIN dialog and presses OK; returns the dialog shown next. */
  static AlertDialog answerPin(AlertDialog pinDialog, String pin) {
    ((EditText) shadowOf(pinDialog).getView()).setText(pin);
    pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message(AlertDialog dialog) {
    return String.valueOf(shadowOf(dialog).getMessage());
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(Tablet.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
