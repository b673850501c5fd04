package app.ota.tone;

import android.media.ToneGenerator;

/**
 * Keeps the beep's ToneGenerator on the activity, so one generator is reused across beeps; tone is
 * null until the first beep creates it.
 */
public final class ToneHolder {
    /**
     * While this is null, the next beep creates a new generator.
     */
    public ToneGenerator tone;
}
