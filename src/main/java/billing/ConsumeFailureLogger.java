/*
 * Turns a consume result into a log line. A null code, which ConsumeListener passes on success,
 * logs nothing.
 */
package billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.jvm.internal.Lambda;

/*
 * Callback for onConsumeResponse. Logs errors if needed.
 */
public final class ConsumeFailureLogger extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final Purchase purchase;

    public ConsumeFailureLogger(Purchase purchase) {
        // Arity 1 for the Kotlin Lambda base, matching the single argument of invoke.
        super(1);
        this.purchase = purchase;
    }

    @Override
    public Unit invoke(Integer value) {
        Integer responseCode = (Integer) value;
        // Any non-null code logs an error naming the first entry of purchase.b() and the code.
        if (responseCode != null) {
            Log.e("Lotus", "Consume of " + purchase.b().get(0) + " failed, error " + responseCode);
        }

        return Unit.INSTANCE;
    }
}
