/*
 * Validates the setup form. When it passes, the listener saves the kiosk address and an optional
 * new PIN, then reopens the kiosk with a reload flag. A PIN is stored only as a random salt and a
 * derived key, along with the iteration count, and saving one resets the failure count and the
 * lockout time. A validation message is shown in the status view, and then nothing is saved.
 */
package app.kiosk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import java.security.SecureRandom;

import uk.co.gartarix.kiosk.KioskActivity;
import uk.co.gartarix.kiosk.SetupActivity;

public final class SaveClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final boolean requirePin;

    public SaveClickListener(SetupActivity activity, boolean requirePin) {
        this.activity = activity;
        this.requirePin = requirePin;
    }

    @Override
    public final void onClick(View view) {
        String url = activity.addressField.getText().toString().trim();
        String pin = activity.pinField.getText().toString();
        String confirm = activity.pinConfirmField.getText().toString();
        String error = KioskPolicy.validateUrl(url);
        boolean pinProvided = !pin.isEmpty() || !confirm.isEmpty();
        if (error == null && (!this.requirePin || pinProvided)) {
            // PIN rules: 4 to 12 characters, all digits, and equal to the confirmation. "0123"
            // passes, "12a4" fails the digit test and "123" fails the length test.
            if (pin != null && pin.length() >= 4 && pin.length() <= 12) {
                for (int i = 0; i < pin.length(); i++) {
                    if (!Character.isDigit(pin.charAt(i))) {
                        error = "The PIN can only be digits.";
                        break;
                    }
                }
            } else {
                error = "The PIN must be 4 to 12 digits.";
            }
            if (error == null && !pin.equals(confirm)) {
                error = "The two PINs don't match.";
            }
        }
        if (error != null) {
            activity.statusView.setText(error);
            return;
        }
        // An empty PIN becomes null, so only the address is written and any PIN entries already
        // stored stay as they were.
        if (pin.isEmpty()) pin = null;
        PinStore settings = activity.settings;
        SharedPreferences.Editor editor = ((SharedPreferences) settings.store).edit().putString("url", url.trim());
        if (pin != null) {
            // A fresh 16-byte salt on each save means the same PIN produces a different stored
            // hash every time.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String newSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
            String newHash = Base64.encodeToString(PinStore.deriveKey(pin, salt, 120000), Base64.NO_WRAP);
            editor.putString("pinSalt", newSalt)
                    .putString("pinHash", newHash)
                    .putInt("pinIter", 120000)
                    .putInt("fails", 0)
                    .putLong("lockedUntil", 0L);
        }
        // Synchronous, so the values are written before the kiosk reloads.
        editor.commit();
        // Clearing the fields keeps the PIN text out of the form once it is saved.
        activity.pinField.setText("");
        activity.pinConfirmField.setText("");
        activity.startActivity(new Intent(activity, KioskActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("reload", true));
        activity.finish();
    }
}
