package app.util;

import br.com.cynevik.cynevik_flutter.MainActivity;

/**
 * Work posted to run later for the activity; kind 3 brings the activity back to the front.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DelayedTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.kind == 3) {
            this.activity.relaunchSelf();
        }
    }
}
