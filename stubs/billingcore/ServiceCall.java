// Stand-in for Google Play Billing's calls to the billing service, run through b_2.f: kind 0
// consumes a purchase and reports to the consume listener; kind 1 asks for the buy intent of a
// product. Only run while the client is connected, which here only a test can make it.
package billingcore;

import java.util.concurrent.Callable;

import billingapi.ConsumeCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;

public final class ServiceCall implements Callable<Object> {
    private final b_2 client;
    private final int kind;
    private ConsumeParams params;
    private ConsumeCallback listener;

    public ServiceCall(b_2 client, ConsumeParams params, ConsumeCallback listener, int kind) {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.kind = kind;
    }

    public ServiceCall(b_2 client, String sku, String skuType, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public Object call() {
        if (kind == 1) {
            return client.buyIntent();
        }
        for (Purchase purchase : client.testOwned) {
            if (purchase.a().equals(params.purchaseToken)) {
                client.testOwned.remove(purchase);
            }
        }
        listener.onConsumeResponse(BillingResults.OK, params.purchaseToken);
        return null;
    }
}
