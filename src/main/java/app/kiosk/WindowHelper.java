/*
 * Static wrappers over two window calls: let the app draw behind the system bars, and show bars
 * only briefly after an edge swipe.
 */
package app.kiosk;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowHelper {
    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
