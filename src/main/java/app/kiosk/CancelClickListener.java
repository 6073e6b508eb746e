/*
 * Closes the setup screen when clicked, without reading or saving any of its fields.
 */
package app.kiosk;

import android.view.View;

import uk.co.gartarix.kiosk.SetupActivity;

public final class CancelClickListener implements View.OnClickListener {
    public final SetupActivity activity;

    public CancelClickListener(SetupActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
