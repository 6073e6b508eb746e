/*
 * Checks the entered PIN against the stored salted hash, records the failure count and lock-out
 * deadline, and opens the admin menu on success or a "Wrong PIN." alert otherwise.
 */
package app.kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.EditText;

import java.security.MessageDigest;

import uk.co.gartarix.kiosk.KioskActivity;

public final class PinConfirmListener implements DialogInterface.OnClickListener {
    public final KioskActivity activity; public final EditText pinField;
    public PinConfirmListener(KioskActivity a, EditText field) { activity = a; pinField = field; }
    @Override public void onClick(DialogInterface dlg, int w) {
        KioskActivity a = activity;
        PinStore s = a.settings;
        String pin = pinField.getText().toString();
        boolean ok = false;
        // While a lock-out runs, or with no pinHash saved, nothing is compared or recorded and the
        // alert says the PIN is wrong.
        if (s.lockoutRemaining() <= 0 && pin != null) {
            SharedPreferences prefs = (SharedPreferences) s.store;
            if (prefs.contains("pinHash")) {
                byte[] salt = Base64.decode(prefs.getString("pinSalt", ""), Base64.NO_WRAP);
                byte[] hash = Base64.decode(prefs.getString("pinHash", ""), Base64.NO_WRAP);
                // Re-derives with the stored iteration count (120,000 if none) and compares with
                // MessageDigest.isEqual, whose time doesn't depend on where the bytes differ.
                ok = MessageDigest.isEqual(PinStore.deriveKey(pin, salt, prefs.getInt("pinIter", 120_000)), hash);
                int fails = ok ? 0 : prefs.getInt("fails", 0) + 1;
                // From the fifth failure on, the lock-out doubles from 30 s, capped at an hour.
                long lockout = fails < 5 ? 0 : Math.min(3_600_000L, 30_000L << Math.min(7, fails - 5));
                prefs.edit().putInt("fails", fails)
                        .putLong("lockedUntil", lockout != 0 ? SystemClock.elapsedRealtime() + lockout : 0L)
                        .commit();
            }
        }
        if (ok) {
            String[] items = {"Reload the page", "Wi-Fi settings",
                    "Change address or PIN", "Android settings (unlocked)",
                    "Remove lockdown from this tablet"};
            AlertDialog menu = new AlertDialog.Builder(a).setTitle("Kiosk admin")
                    .setItems(items, new AdminMenuListener(a, 0))
                    .setNegativeButton("Close", null).create();
            a.makeDialogSecure(menu);
            menu.show();
        } else {
            a.showAlert("Wrong PIN.");
        }
    }
}
