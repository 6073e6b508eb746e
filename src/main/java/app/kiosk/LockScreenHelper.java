/*
 * Lets the given activity appear over the lock screen and switch the screen on.
 */
package app.kiosk;

import uk.co.gartarix.kiosk.KioskActivity;

public abstract class LockScreenHelper {
    public static void showWhenLocked(KioskActivity a) { a.setShowWhenLocked(true); }
    public static void turnScreenOn(KioskActivity a) { a.setTurnScreenOn(true); }
}
