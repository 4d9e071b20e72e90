// Stand-in for Google Play Billing's internal helpers: logging, and reading the response code and
// debug message of a billing service answer.
package billinginternal;

import android.os.Bundle;
import android.util.Log;

public final class BillingUtil {
    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logException(String tag, String message, Throwable ex) {
        Log.w(tag, message, ex);
    }

    /** The answer's response code; 6 (error) when there is no answer. */
    public static int getResponseCode(Bundle answer, String tag) {
        if (answer == null) {
            logWarning(tag, "Unexpected null bundle received!");
            return 6;
        }
        return answer.getInt("RESPONSE_CODE", 0);
    }

    /** The answer's debug message, empty when there is none. */
    public static String getDebugMessage(Bundle answer, String tag) {
        if (answer == null) {
            return "";
        }
        String message = answer.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }
}
