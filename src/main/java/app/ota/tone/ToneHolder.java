package app.ota.tone;

/**
 * Keeps the beep's ToneGenerator on the activity, so one generator is reused across beeps; tone is
 * null until the first beep creates it.
 */
public final class ToneHolder {
    public final int kind;
    public final boolean started;
    public Object tone;

    public ToneHolder(int kind, boolean started) {
        this.kind = kind;
        this.started = started;
    }
}
