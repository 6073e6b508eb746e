/*
 * Posted task whose mode picks the action on the activity: 0 brings the existing KioskActivity
 * forward, 1 reloads the home page, and any other value starts the camera.
 */
package app.kiosk;

import android.content.Intent;

import uk.co.gartarix.kiosk.KioskActivity;

public final class KioskRunnable implements Runnable {
    public final int mode; public final KioskActivity activity;
    public KioskRunnable(KioskActivity a, int mode) { this.mode = mode; this.activity = a; }
    @Override public void run() {
        KioskActivity a = activity;
        switch (mode) {
            case 0:
                a.startActivity(new Intent(a, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case 1: a.loadHomePage(); break;
            default: a.startCamera(); break;
        }
    }
}
