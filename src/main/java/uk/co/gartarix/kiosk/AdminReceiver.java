/*
 * Applies the kiosk lockdown on two device-admin events. After profile provisioning it also opens
 * the kiosk screen, always after the lockdown call.
 */
package uk.co.gartarix.kiosk;

import app.kiosk.KioskPolicy;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device admin hooks: the kiosk lockdown is applied when the admin is enabled
 * and again when profile provisioning completes.
 */
public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public final void onEnabled(Context ctx, Intent i) {
        KioskPolicy.applyLockdown(ctx);
    }

    @Override
    public final void onProfileProvisioningComplete(Context ctx, Intent i) {
        // The lockdown runs before the activity starts. FLAG_ACTIVITY_NEW_TASK is required because
        // a receiver's Context is not an Activity.
        KioskPolicy.applyLockdown(ctx);
        // Go straight into the kiosk once provisioning is done.
        ctx.startActivity(new Intent(ctx, KioskActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
