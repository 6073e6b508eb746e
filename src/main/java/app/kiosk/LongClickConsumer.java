/*
 * Returning true marks each long press as handled, so nothing else responds.
 */
package app.kiosk;

import android.view.View;

// No context menu: swallow long-presses completely.
public final class LongClickConsumer implements View.OnLongClickListener {
    @Override public boolean onLongClick(View v) { return true; }
}
