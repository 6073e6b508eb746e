/*
 * Handles the admin menu rows in mode 0 and, in mode 1, the confirmed removal of lockdown:
 * device-owner policies are lifted, lock-task mode is left and ownership is given up. The removal
 * row only opens a confirmation dialog whose Remove button creates a mode 1 listener, so nothing
 * is undone from a single tap.
 */
package app.kiosk;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import uk.co.gartarix.kiosk.AdminReceiver;
import uk.co.gartarix.kiosk.KioskActivity;
import uk.co.gartarix.kiosk.SetupActivity;

public final class AdminMenuListener implements DialogInterface.OnClickListener {
    // Mode 0: top-level admin menu (launched from the PIN dialog).
    // Mode 1: confirmed removal (launched from the confirmation dialog).
    public final int mode; public final KioskActivity activity;
    public AdminMenuListener(KioskActivity a, int mode) { this.mode = mode; activity = a; }
    @Override public void onClick(DialogInterface d, int which) {
        KioskActivity a = activity;
        switch (mode) {
        case 0:
        switch (which) {
            // Resetting retryDelayMs before loading gives the reload the shortest backoff again.
            case 0: a.retryDelayMs = 5_000; a.loadHomePage(); break;
            case 1: a.launchExternal(Settings.ACTION_WIFI_SETTINGS); break;
            case 2: a.startActivity(new Intent(a, SetupActivity.class)); break;
            case 3: a.launchExternal(Settings.ACTION_SETTINGS); break;
            case 4:
                AlertDialog confirm = new AlertDialog.Builder(a).setTitle("Remove lockdown?")
                        .setMessage("This tablet becomes a normal tablet again. "
                                + "To lock it down later it has to be reset and set up over USB again.")
                        .setPositiveButton("Remove", new AdminMenuListener(a, 1))
                        .setNegativeButton("Cancel", null).create();
                a.makeDialogSecure(confirm);
                confirm.show();
                break;
        }
        break;
        // Any mode other than 0 runs removal; the button index is not used here.
        default:
        // Undo the device-owner policies, then give up device ownership.
        if (KioskPolicy.isDeviceOwner(a)) {
            DevicePolicyManager dpm = a.getSystemService(DevicePolicyManager.class);
            ComponentName admin = new ComponentName(a, AdminReceiver.class);
            // Lock-task mode is left first; its exceptions are ignored so the policy steps below
            // still run.
            try { a.stopLockTask(); } catch (IllegalStateException | SecurityException ignored) {}
            // One try covers every step, so an exception from any call skips the ones after it;
            // clearDeviceOwnerApp stays last because the other calls need device-owner rights.
            try {
                for (String r : KioskPolicy.LOCKDOWN_RESTRICTIONS)
                    dpm.clearUserRestriction(admin, r);
                dpm.setStatusBarDisabled(admin, false);
                dpm.setKeyguardDisabled(admin, false);
                dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0");
                // A null policy removes any system update policy set before.
                dpm.setSystemUpdatePolicy(admin, null);
                dpm.clearPackagePersistentPreferredActivities(admin, a.getPackageName());
                dpm.setLockTaskPackages(admin, new String[0]);
                dpm.clearDeviceOwnerApp(a.getPackageName());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("BoulesKiosk", "couldn't remove a policy", e);
            }
        }
        a.showAlert("Lockdown removed.");
        break;
        }
    }
}
