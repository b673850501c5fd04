package collect;

import java.util.Collections;
import java.util.Set;

public final class Constants {
    public static final Set EMPTY_SET = Collections.emptySet();
}
