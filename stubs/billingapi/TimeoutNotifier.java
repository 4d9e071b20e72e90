// Stand-in for Google Play Billing's timeout of a purchases query: reports the timeout, with no
// purchases, to the listener. (The stand-in client's calls never time out.)
package billingapi;

import java.util.ArrayList;

import billingcore.BillingResults;

import com.android.billingclient.api.Purchase;

public final class TimeoutNotifier implements Runnable {
    private final PurchasesCallback listener;

    public TimeoutNotifier(PurchasesCallback listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onPurchasesResponse(BillingResults.SERVICE_TIMEOUT, new ArrayList<Purchase>());
    }
}
