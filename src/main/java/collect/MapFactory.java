package collect;

import common.StatusEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {
    /**
     * A map of the entries in their given order; a later entry with the same key wins.
     */
    public static Map mapOf(StatusEntry[] entries) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(capacityFor(entries.length));
        for (StatusEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    /**
     * The initial capacity that holds expectedSize entries under the default load factor without
     * rehashing.
     */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return (int) (expectedSize / 0.75f + 1.0f);
    }
}
