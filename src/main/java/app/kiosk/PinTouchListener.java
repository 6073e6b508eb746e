/*
 * Counts taps on a view and, when enough land close together, opens the numeric PIN dialog whose
 * OK button goes to PinConfirmListener, unless a lock-out is running. Every touch event is
 * consumed.
 */
package app.kiosk;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import uk.co.gartarix.kiosk.KioskActivity;

public final class PinTouchListener implements View.OnTouchListener {
    public final KioskActivity activity;
    public PinTouchListener(KioskActivity a) { activity = a; }
    @Override public boolean onTouch(View v, MotionEvent e) {
        KioskActivity a = activity;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.elapsedRealtime();
            // timestamps is used as a ring of the last touch times; after this write and
            // increment, slot tapIndex % length holds the oldest of them, e.g. on the Nth touch
            // it points back at the first.
            a.timestamps[a.tapIndex % a.timestamps.length] = now;
            a.tapIndex++;
            // As many touches as there are slots within 3 s open the PIN prompt.
            if (a.tapIndex >= a.timestamps.length
                    && now - a.timestamps[a.tapIndex % a.timestamps.length] < 3_000) {
                // Resetting means the next prompt needs a full fresh burst of touches.
                a.tapIndex = 0;
                long wait = a.settings.lockoutRemaining();
                if (wait > 0) {
                    // Rounds up to whole minutes: 61,000 ms left shows 2 min, and 1 ms shows 1
                    // min.
                    a.showAlert("Too many wrong PINs. Try again in "
                            + ((wait + 59_999) / 60_000) + " min.");
                    return true;
                }
                EditText input = new EditText(a);
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                AlertDialog dlg = new AlertDialog.Builder(a).setTitle("Club PIN").setView(input)
                        .setPositiveButton("OK", new PinConfirmListener(a, input))
                        .setNegativeButton("Cancel", null).create();
                a.makeDialogSecure(dlg);
                dlg.show();
            }
        }
        return true;
    }
}
