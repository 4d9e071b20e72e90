// Stand-in for Google Play Billing's timeout of a consume call: reports the timeout to the consume
// listener. (The stand-in client's calls never time out.)
package billingcore;

import billingapi.ConsumeCallback;

public final class Loader implements Runnable {
    private final ConsumeCallback listener;
    private final ConsumeParams params;

    public Loader(ConsumeCallback listener, ConsumeParams params, int kind) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        listener.onConsumeResponse(BillingResults.SERVICE_TIMEOUT, params.purchaseToken);
    }
}
