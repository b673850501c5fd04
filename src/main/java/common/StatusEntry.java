package common;

/**
 * One key and value of a status map built by MapFactory.mapOf.
 */
public final class StatusEntry {
    public final String key;
    public final Object value;

    public StatusEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
