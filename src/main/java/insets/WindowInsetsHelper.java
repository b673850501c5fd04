package insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import kotlin.jvm.internal.Intrinsics;

import windowcompat.WindowInsetsWrapper;

public final class WindowInsetsHelper {
    /**
     * Shared instance created once when the class loads; the class keeps no other state.
     */
    public static final WindowInsetsHelper instance;

    static {
        WindowInsetsHelper helper = new WindowInsetsHelper();
        instance = helper;
    }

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
}
