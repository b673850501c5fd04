package app.kiosk;

/**
 * An install that could not go ahead; code is the error code answered on the channel.
 */
public final class InstallException extends Exception {
    /**
     * A machine-readable reason such as "version_mismatch". The message holds the text for people.
     */
    public final String code;

    public InstallException(String code, String message) {
        super(message);
        this.code = code;
    }
}
