package collect;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    /**
     * A new set with the elements of set except element; set itself is left unchanged.
     */
    public static Set without(Object element, Set set) {
        LinkedHashSet result = new LinkedHashSet(set);
        result.remove(element);
        return result;
    }
}
