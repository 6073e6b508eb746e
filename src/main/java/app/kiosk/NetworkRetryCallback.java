/*
 * When any network becomes available, posts a DeferredAction to the activity's handler, which
 * reloads the home page only if the last load failed.
 */
package app.kiosk;

import android.net.ConnectivityManager;
import android.net.Network;

import uk.co.gartarix.kiosk.KioskActivity;

public final class NetworkRetryCallback extends ConnectivityManager.NetworkCallback {
    public final KioskActivity activity;
    public NetworkRetryCallback(KioskActivity a) { activity = a; }
    @Override public void onAvailable(Network network) {
        activity.handler.post(new DeferredAction(this, 0));
    }
}
