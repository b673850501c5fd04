package app.ota.install;

import android.content.Context;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;

import kotlin.jvm.internal.Intrinsics;

import windowcompat.WindowInsetsWrapper;

public final class WindowInsetsHelper {
    /**
     * Shared instance created once when the class loads; the class keeps no other state.
     */
    public static final WindowInsetsHelper instance = new WindowInsetsHelper();

    /**
     * Reads the insets of the window's current metrics and wraps them. This needs the
     * WindowMetrics API, which exists on API 30 and up.
     */
    public final WindowInsetsWrapper currentInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WindowManager system = context.getSystemService(WindowManager.class);
        WindowMetrics metrics = system.getCurrentWindowMetrics();
        WindowInsets insets = metrics.getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(insets, "context.getSystemService…indowMetrics.windowInsets");
        return new WindowInsetsWrapper(insets);
    }

    /**
     * Lays the content out behind the system bars, for while they are hidden (API 30 and up).
     */
    public static void prepareInsets(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * Hidden bars come back only transiently, on a swipe from the edge (API 30 and up).
     */
    public static void applyInsets(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Fits the content to the system bars again, for when they are shown (API 30 and up).
     */
    public static void restoreInsets(Window window) {
        window.setDecorFitsSystemWindows(true);
    }
}
