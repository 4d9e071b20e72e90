// Stand-in for Google Play Billing's internal immutable list: only its empty list is used.
package billinginternal;

import java.util.Collections;
import java.util.List;

public final class ArrayItemList {
    public static final List<Object> EMPTY = Collections.emptyList();
}
