// Stand-in for Google Play Billing's call asking the billing service for a buy intent with extra
// parameters, run through b_2.f. Only run while the client is connected and supports extra
// parameters, which here it never does.
package billingcore;

import android.os.Bundle;

import java.util.concurrent.Callable;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;

public final class BuyIntentExtraParamsCall implements Callable<Object> {
    private final b_2 client;

    public BuyIntentExtraParamsCall(b_2 client, int apiVersion, String sku, String skuType, d_2 flowParams, Bundle extraParams) {
        this.client = client;
    }

    @Override
    public Object call() {
        return client.buyIntent();
    }
}
