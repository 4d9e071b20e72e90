package billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import functions.Callback1;

import lang.Unit;

import support.LambdaBase;

/*
 * Callback for onConsumeResponse. Logs errors if needed.
 */
public final class ConsumeFailureLogger extends LambdaBase implements Callback1 {
    public final Purchase purchase;

    public ConsumeFailureLogger(Purchase purchase) {
        super(1);
        this.purchase = purchase;
    }

    @Override
    public Object invoke(Object value) {
        Integer responseCode = (Integer) value;
        if (responseCode != null) {
            Log.e("Lotus", "Consume of " + purchase.b().get(0) + " failed, error " + responseCode);
        }

        return Unit.INSTANCE;
    }
}
