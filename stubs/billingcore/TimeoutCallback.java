// Stand-in for Google Play Billing's timeout of a product details query: reports the timeout to the
// listener. (The stand-in client's calls never time out.)
package billingcore;

import store.SkuDetailsListener;

public final class TimeoutCallback implements Runnable {
    private final SkuDetailsListener listener;

    public TimeoutCallback(SkuDetailsListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onSkuDetailsResponse(BillingResults.SERVICE_TIMEOUT, null);
    }
}
