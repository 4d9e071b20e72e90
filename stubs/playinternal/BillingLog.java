// Stand-in for Google Play Billing's internal logging.
package playinternal;

import android.util.Log;

public final class BillingLog {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
