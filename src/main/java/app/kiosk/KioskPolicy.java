/*
 * Applies device-owner lockdown for the kiosk and checks web addresses before they are loaded.
 * Each policy entry point first confirms through isDeviceOwner that the app owns the device, so on
 * an ordinary install applyLockdown and startPinning return without changing anything.
 * startPinning reapplies the whole lockdown, which allow-lists this package for lock task, and
 * only then pins the activity. validateUrl hands the setup screen a reason string or null, and
 * isSameOrigin compares two parsed addresses by scheme, host and effective port.
 */
package app.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

import uk.co.gartarix.kiosk.AdminReceiver;
import uk.co.gartarix.kiosk.KioskActivity;

/**
 * The kiosk lockdown. Everything is guarded by [isDeviceOwner]: if this app is not the device
 * owner these calls are no-ops.
 */
public abstract class KioskPolicy {

    /**
     * applyLockdown adds each of these user restrictions on every pass, so a new entry here takes
     * effect the next time the lockdown runs.
     */
    public static final String[] LOCKDOWN_RESTRICTIONS = new String[]{
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_CREATE_WINDOWS,
    };

    /** Whether this app is the device owner — the gate for everything here. */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /** Apply all device-owner restrictions. Safe to call every time the app foregrounds. */
    public static void applyLockdown(Context context) {
        // Without device-owner status the DevicePolicyManager calls below would throw
        // SecurityException, so the whole pass is skipped instead.
        if (!isDeviceOwner(context)) return;
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Every policy call below is made on behalf of this admin component, which must be the
        // receiver the device was provisioned with.
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // All calls share one try, so an exception from any call skips every call after it. The
        // stay-on value is the OR of the AC, USB and wireless plug flags (1 | 2 | 4 = 7), and the
        // update window is given in minutes after midnight: 120 / 60 = 2 and 300 / 60 = 5.
        try {
            // Only this app can be lock-task-launched.
            dpm.setLockTaskPackages(admin, new String[]{context.getPackageName()});

            // Lock-task features need API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LockTaskHelper.applyLockTaskFeatures(dpm, admin);
            }

            // Make this app the home/launcher, bound to KioskActivity.
            IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            // With this activity preferred for MAIN + HOME + DEFAULT, pressing Home or booting
            // opens KioskActivity without showing a launcher chooser.
            dpm.addPersistentPreferredActivity(admin, home, new ComponentName(context, KioskActivity.class));

            dpm.setKeyguardDisabled(admin, true);   // allowed: we are provisioned device owner
            dpm.setStatusBarDisabled(admin, true);  // no swipe-down panel

            for (String restriction : LOCKDOWN_RESTRICTIONS) {
                dpm.addUserRestriction(admin, restriction);
            }

            // A club kiosk stays on while plugged into any power source.
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    String.valueOf(BatteryManager.BATTERY_PLUGGED_AC
                            | BatteryManager.BATTERY_PLUGGED_USB
                            | BatteryManager.BATTERY_PLUGGED_WIRELESS));

            // Install OS updates overnight, between 02:00 and 05:00.
            dpm.setSystemUpdatePolicy(admin,
                    SystemUpdatePolicy.createWindowedInstallPolicy(120, 300));

            // Silent camera permission, so nothing ever prompts for it.
            dpm.setPermissionGrantState(admin, context.getPackageName(),
                    Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (SecurityException | IllegalArgumentException e) {
            // A rejected policy is logged; the kiosk still runs, just less locked down.
            Log.w("BoulesKiosk", "a lockdown policy wasn't accepted", e);
        }
    }

    /**
     * Enters lock task mode. No-op if this app isn't the device owner. The package is already
     * allowed for lock task (applyLockdown ran first).
     */
    public static void startPinning(Activity activity) {
        // The owner check comes before applyLockdown, so a non-owner app never reaches
        // startLockTask.
        if (!isDeviceOwner(activity)) return;
        // Reapplied here so setLockTaskPackages has allow-listed this package immediately before
        // startLockTask is called.
        applyLockdown(activity);
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // Only pin when not already in lock task mode.
        if (am != null
                && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            try {
                activity.startLockTask();
            } catch (IllegalStateException | SecurityException e) {
                Log.w("BoulesKiosk", "couldn't pin", e);
            }
        }
    }

    /** True if [candidate] shares scheme + host + effective port with [origin]. */
    public static boolean isSameOrigin(Uri origin, Uri candidate) {
        if (origin == null || candidate == null) return false;
        return toLowerOrEmpty(candidate.getScheme()).equals(toLowerOrEmpty(origin.getScheme()))
                && toLowerOrEmpty(candidate.getHost()).equals(toLowerOrEmpty(origin.getHost()))
                && effectivePort(candidate) == effectivePort(origin)
                // A candidate carrying userinfo ("user:pass@host") is never same-origin.
                && candidate.getUserInfo() == null;
    }

    public static String toLowerOrEmpty(String s) {
        // Locale.ROOT keeps lowercasing independent of the device language, and null becomes "" so
        // callers can compare without null checks.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static int effectivePort(Uri uri) {
        int p = uri.getPort();
        if (p != -1) return p;
        return "https".equals(toLowerOrEmpty(uri.getScheme())) ? 443 : 80;
    }

    /**
     * True only for an address this app may load: https:// anywhere, or plain http:// only to a
     * local network host.
     *
     * Returns null if usable, otherwise a plain-English reason for the UI.
     */
    public static String validateUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "Type the tablet's address.";
        // The checks run in order and the first failing one supplies the message.
        Uri uri = Uri.parse(raw.trim());
        String scheme = toLowerOrEmpty(uri.getScheme());
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return "The address must start with https:// (or http:// for a club server).";
        }
        String host = toLowerOrEmpty(uri.getHost());
        // An address without "//", such as "https:example.com", has a scheme but reaches this
        // check with an empty host.
        if (host.isEmpty()) return "That address has no website name in it.";
        // Refuse userinfo ("user:pass@host") outright.
        if (uri.getUserInfo() != null) {
            return "The address can't contain a user name or password.";
        }
        if ("http".equals(scheme) && !isPrivateLanHost(host)) {
            return "Plain http:// is only allowed for a club server on the club's own network."
                    + " Use https:// for a website.";
        }
        return null;
    }

    /**
     * Decides from the host text alone, with no DNS lookup: a local suffix, a name without dots,
     * or an IPv4 literal in a private or link-local range.
     */
    private static boolean isPrivateLanHost(String host) {
        // Local names like "tablet.local" are allowed.
        if (host.endsWith(".local") || host.endsWith(".lan")
                || host.endsWith(".home.arpa") || host.endsWith(".internal")) {
            return true;
        }
        // A single-label host ("cliserver") is allowed; only dotted addresses (a dotted quad or
        // an IPv6 literal) are checked further.
        if (!host.contains(".") && !host.contains(":")) return true;
        // split drops trailing empty strings, so "10.0.0." gives three parts and returns false; a
        // host with colons but no dots gives one part and also returns false.
        String[] octets = host.split("\\.");
        if (octets.length != 4) return false;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            // At most three digits keeps parseInt far from overflow, and the digit loop also
            // rejects signs such as "+1" that parseInt would accept.
            if (octets[i].isEmpty() || octets[i].length() > 3) return false;
            for (int c = 0; c < octets[i].length(); c++) {
                if (!Character.isDigit(octets[i].charAt(c))) return false;
            }
            o[i] = Integer.parseInt(octets[i]);
            if (o[i] > 255) return false;
        }
        if (o[0] == 10) return true;
        if (o[0] == 172 && o[1] >= 16 && o[1] <= 31) return true;
        if (o[0] == 192 && o[1] == 168) return true;
        if (o[0] == 169 && o[1] == 254) return true;    // link-local (no router needed)
        return false;
    }

}
