// Stand-in for Google Play Billing's internal immutable lists: only the empty list is used.
package playinternal;

import java.util.Collections;
import java.util.List;

public final class ImmutableLists {
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.EMPTY_LIST;
}
