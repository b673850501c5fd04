/*
 * Keeps one WindowInsets in a final field, set once by the constructor.
 */
package windowcompat;

import android.view.WindowInsets;

/**
 * Holds a window's insets.
 */
public final class WindowInsetsWrapper {
    public final WindowInsets insets;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }
}
