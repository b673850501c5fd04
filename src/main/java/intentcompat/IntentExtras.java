package intentcompat;

import android.content.Intent;

public final class IntentExtras {
    /**
     * The Intent carried in EXTRA_INTENT, read with the typed call of API 33 and higher.
     */
    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
