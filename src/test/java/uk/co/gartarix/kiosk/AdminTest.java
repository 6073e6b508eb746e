/*
 * Tests the kiosk's hidden admin path under Robolectric. Quick corner taps open a PIN prompt, and
 * a right PIN opens the admin menu. Wrong PINs build a growing lock-out that is kept in shared
 * preferences. Device-owner status applies the lockdown policies, and the menu can remove them.
 * Each test sets up the tablet through the shared helpers, launches the kiosk activity, and then
 * checks dialogs, started intents and the shadowed system services. Time moves only through idle,
 * and the stored deadline is compared with SystemClock.elapsedRealtime, so every timing assertion
 * counts idled milliseconds.
 */
package uk.co.gartarix.kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gartarix.kiosk.Tablet.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import app.kiosk.KioskPolicy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
  /**
   * The admin component that the lock-task feature and permission-grant queries below are made
   * against.
   */
  static final ComponentName ADMIN = new ComponentName("uk.co.gartarix.kiosk", AdminReceiver.class.getName());

  static DevicePolicyManager dpm() { return app().getSystemService(DevicePolicyManager.class); }

  @Test public void fiveQuickCornerTapsAskForThePin() {
    configure();
    KioskActivity kiosk = launch().get();
    // A burst of five taps with the larger third argument, then a 3 s pause and four quick taps,
    // must leave no dialog at all. The fifth quick tap is what opens the prompt.
    tapCorner(kiosk, 5, 800);
    idle(3_000);
    tapCorner(kiosk, 4, 100);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    tapCorner(kiosk, 1, 100);
    assertEquals("Club PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    // 1357 is refused. 2468 is the PIN the configure helper stores, as the menu opening here
    // shows. A right PIN also puts the stored failure count back to 0.
    assertEquals("Wrong PIN.", message(enterPin(kiosk, "1357")));
    AlertDialog menu = enterPin(kiosk, "2468");
    assertEquals("Kiosk admin", shadowOf(menu).getTitle().toString());
    assertEquals(0, prefs().getInt("fails", -1));
  }

  /** The lock-out just set, less the few milliseconds the dialogs take. */
  static void assertLockout(KioskActivity kiosk, long ms) {
    // The window is (ms − 1000, ms], so a few milliseconds spent in dialogs still pass, while an
    // off-by-a-second deadline does not.
    long left = kiosk.settings.lockoutRemaining();
    assertTrue(left + " left", left <= ms && left > ms - 1_000);
  }

  @Test public void wrongPinsLockOut() {
    configure();
    KioskActivity kiosk = launch().get();
    // Four wrong PINs set no lock-out. The prompt opened afterwards is kept, so it can be answered
    // once the fifth failure has locked the kiosk.
    for (int i = 0; i < 4; i++) enterPin(kiosk, "1357");
    tapCorner(kiosk, 5, 100);
    AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
    enterPin(kiosk, "1357");
    assertLockout(kiosk, 30_000);
    tapCorner(kiosk, 5, 100);
    // A 30 s remainder is shown to the user as 1 min.
    assertEquals("Too many wrong PINs. Try again in 1 min.", message(ShadowAlertDialog.getLatestAlertDialog()));
    // The lock-out is checked when a PIN is answered, not when the prompt opens. A prompt opened
    // earlier still refuses the right PIN while locked.
    assertEquals("Wrong PIN.", message(answerPin(earlier, "2468")));

    // Once the first 30 s lock-out has run out, the sixth failure locks for 60 s, so each failure
    // past the fifth lengthens the wait.
    idle(30_000);
    enterPin(kiosk, "1357");
    assertLockout(kiosk, 60_000);
    // Forcing the count to 11 and clearing the deadline makes the next failure the twelfth, which
    // locks for a full hour.
    prefs().edit().putInt("fails", 11).putLong("lockedUntil", 0).commit();
    enterPin(kiosk, "1357");
    assertLockout(kiosk, 3_600_000);

    // A deadline more than an hour away (as after a reboot) is cut to a minute.
    prefs().edit().putLong("lockedUntil", SystemClock.elapsedRealtime() + 7_200_000).commit();
    assertEquals(60_000, kiosk.settings.lockoutRemaining());
    // Asked twice with no idle in between, both reads give the full minute.
    assertEquals(60_000, kiosk.settings.lockoutRemaining());
  }

  @Test public void adminMenuRows() {
    makeDeviceOwner();
    configure();
    ActivityController<KioskActivity> controller = launch();
    KioskActivity kiosk = controller.get();
    // Drains whatever the launch started, so later getNextStartedActivity calls see only what the
    // menu rows start.
    shadowOf(kiosk).getNextStartedActivity();

    // A long retry delay and a blank page let the assertions show that row 0 both resets the delay
    // to 5 s and loads the home page again.
    kiosk.retryDelayMs = 20_000;
    kiosk.webView.loadUrl("about:blank");
    shadowOf(enterPin(kiosk, "2468")).clickOnItem(0);
    assertEquals(5_000, kiosk.retryDelayMs);
    assertEquals(HOME, shadowOf(kiosk.webView).getLastLoadedUrl());

    shadowOf(enterPin(kiosk, "2468")).clickOnItem(1);
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(kiosk).getNextStartedActivity().getAction());
    // While the kiosk is paused in Wi-Fi settings, 300 s of idle brings it back with
    // REORDER_TO_FRONT, so the settings screen cannot stay up.
    controller.pause();
    idle(300_000);
    Intent back = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), back.getComponent().getClassName());
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    controller.resume();

    shadowOf(enterPin(kiosk, "2468")).clickOnItem(3);
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(kiosk).getNextStartedActivity().getAction());
    // Resuming before the idle cancels that return: nothing is started after the same 300 s.
    controller.pause().resume();
    idle(300_000);
    assertNull(shadowOf(kiosk).getNextStartedActivity());

    shadowOf(enterPin(kiosk, "2468")).clickOnItem(2);
    assertEquals(SetupActivity.class.getName(),
        shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());

    // Row 4 asks for confirmation first. Only the positive button clears every lockdown
    // restriction, the update policy and the persistent home activity, then reports.
    shadowOf(enterPin(kiosk, "2468")).clickOnItem(4);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Remove lockdown?", shadowOf(confirm).getTitle().toString());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    UserManager users = kiosk.getSystemService(UserManager.class);
    for (String r : KioskPolicy.LOCKDOWN_RESTRICTIONS) assertFalse(r, users.hasUserRestriction(r));
    assertNull(dpm().getSystemUpdatePolicy());
    assertEquals(0, shadowOf(kiosk.getPackageManager()).getPersistentPreferredActivities(
        new ArrayList<>(), new ArrayList<>(), kiosk.getPackageName()));
    assertEquals("Lockdown removed.", message(ShadowAlertDialog.getLatestAlertDialog()));
  }

  /**
   * Checks all lockdown markers together and in the same direction: the restrictions, the
   * lock-task allow-list and the kiosk as persistent preferred home.
   */
  static void assertLockedDown(boolean locked) {
    UserManager users = app().getSystemService(UserManager.class);
    for (String r : KioskPolicy.LOCKDOWN_RESTRICTIONS) assertEquals(r, locked, users.hasUserRestriction(r));
    assertEquals(locked, dpm().isLockTaskPermitted(app().getPackageName()));
    List<IntentFilter> filters = new ArrayList<>();
    List<ComponentName> homes = new ArrayList<>();
    shadowOf(app().getPackageManager()).getPersistentPreferredActivities(filters, homes, app().getPackageName());
    assertEquals(locked, homes.contains(new ComponentName(app(), KioskActivity.class)));
  }

  @Test public void deviceOwnerLocksDown() {
    configure();
    // Without device owner nothing is applied, and the activity does not enter lock task.
    KioskActivity plain = launch().get();
    assertLockedDown(false);
    assertFalse(shadowOf(plain).isLockTask());

    makeDeviceOwner();
    // onEnabled is called directly, standing in for the system callback that comes when the admin
    // is enabled.
    new AdminReceiver().onEnabled(app(), new Intent());
    assertLockedDown(true);
    assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS, dpm().getLockTaskFeatures(ADMIN));
    // System update policy windows are given in minutes after midnight, so updates may install
    // between 02:00 and 05:00.
    assertEquals(120, dpm().getSystemUpdatePolicy().getInstallWindowStart());
    assertEquals(300, dpm().getSystemUpdatePolicy().getInstallWindowEnd());
    // The camera permission is granted through the policy manager, not by the user.
    assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
        dpm().getPermissionGrantState(ADMIN, app().getPackageName(), Manifest.permission.CAMERA));

    // Provisioning completion starts the kiosk, and a kiosk launched as device owner runs in lock
    // task.
    new AdminReceiver().onProfileProvisioningComplete(app(), new Intent());
    Intent start = shadowOf(app()).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), start.getComponent().getClassName());
    assertTrue(shadowOf(launch().get()).isLockTask());
  }
}
