// Stand-in for Google Play Billing's call querying product details, run through b_2.f: answers with
// the requested products among those a test has set up with b_2.testAddProduct (none otherwise).
package billingcore;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import store.SkuDetailsListener;

public final class Patcher implements Callable<Object> {
    private final b_2 client;
    private final ArrayList<SkuEntry> skus;
    private final SkuDetailsListener listener;

    public Patcher(b_2 client, String skuType, ArrayList<SkuEntry> skus, SkuDetailsListener listener) {
        this.client = client;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Object call() {
        ArrayList<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuEntry entry : skus) {
            for (SkuDetails details : client.testProducts) {
                if (details.a().equals(entry.sku)) {
                    found.add(details);
                }
            }
        }
        listener.onSkuDetailsResponse(BillingResults.OK, found);
        return null;
    }
}
