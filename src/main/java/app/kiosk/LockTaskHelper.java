/*
 * Passing the single flag as the whole mask turns off every other lock-task feature, e.g. home,
 * overview and notifications.
 */
package app.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public abstract class LockTaskHelper {
    // Only the global actions (power menu) stay available in lock-task mode.
    public static void applyLockTaskFeatures(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
    }
}
