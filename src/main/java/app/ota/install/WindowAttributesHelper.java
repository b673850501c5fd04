package app.ota.install;

import android.view.WindowManager;

/**
 * Window attributes of the kiosk window; needs API 28 or higher.
 */
public final class WindowAttributesHelper {
    /**
     * Lets the window use the display cutout area on the short edges too.
     */
    public static void configure(WindowManager.LayoutParams params) {
        // With short edges, content may extend into a cutout on the top or bottom edge in
        // portrait.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
