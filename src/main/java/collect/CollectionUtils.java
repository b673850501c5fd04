package collect;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    /**
     * A new set holding the elements in their iteration order.
     */
    public static Set toSet(Collection elements) {
        return new LinkedHashSet(elements);
    }
}
