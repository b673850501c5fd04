/*
 * Static helpers that switch MainActivity's show-when-locked and turn-screen-on flags on or off,
 * one method per flag and state, with no state of their own.
 */
package app.kiosk;

import br.com.cynevik.cynevik_flutter.MainActivity;

public abstract class LockScreenFlags {
    public static void clearShowWhenLocked(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(false);
    }

    public static void clearTurnScreenOn(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(false);
    }

    public static void setShowWhenLocked(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(true);
    }
}
