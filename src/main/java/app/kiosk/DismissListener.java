/*
 * Whenever a dialog holding this listener closes, by any button or by cancel, the activity's
 * hideSystemBars is called again.
 */
package app.kiosk;

import android.content.DialogInterface;

import uk.co.gartarix.kiosk.KioskActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final KioskActivity activity;
    public DismissListener(KioskActivity a) { activity = a; }
    @Override public void onDismiss(DialogInterface d) {
        activity.hideSystemBars();
    }
}
