/*
 * Holds the kiosk's settings handle and the PIN key derivation: deriveKey turns a PIN and salt
 * into a 32-byte PBKDF2-HMAC-SHA256 key, isConfigured checks that a home URL and PIN hash are
 * saved, and lockoutRemaining reads the lock-out deadline that PIN checks write. The store field
 * is either the private "kiosk" preferences or the activity itself, depending on the constructor,
 * so callers cast it and must use the matching one.
 */
package app.kiosk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import uk.co.gartarix.kiosk.KioskActivity;

public final class PinStore {
    // The kiosk settings (SharedPreferences), or the activity when used for camera callbacks.
    public final Object store;

    public PinStore(Activity a) { store = a.getApplicationContext().getSharedPreferences("kiosk", Activity.MODE_PRIVATE); }

    public PinStore(KioskActivity a) { store = a; }

    /**
     * Key length 256 is in bits; any provider failure becomes an unchecked IllegalStateException.
     */
    public static byte[] deriveKey(String pin, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public boolean isConfigured() {
        SharedPreferences prefs = (SharedPreferences) store;
        return !prefs.getString("url", "").isEmpty() && prefs.contains("pinHash")
                && KioskPolicy.validateUrl(prefs.getString("url", "")) == null;
    }

    public long lockoutRemaining() {
        SharedPreferences prefs = (SharedPreferences) store;
        long until = prefs.getLong("lockedUntil", 0);
        long now = SystemClock.elapsedRealtime();
        if (until <= now) return 0;
        // A lock-out longer than an hour can't be right; it is cut to a minute.
        if (until - now > 3_600_000) {
            until = now + 60_000;
            prefs.edit().putLong("lockedUntil", until).commit();
        }
        return until - now;
    }
}
