// Stand-in for Google Play Billing's holder of the receiver of the Play Store's purchase
// broadcasts: BillingHelper registers the receiver with the context; destroy() unregisters it.
package billingcore;

import android.content.Context;

public final class BroadcastManager {
    public final Context context;
    public final PurchasesReceiver receiver;

    public BroadcastManager(Context context) {
        this.context = context;
        this.receiver = new PurchasesReceiver(this);
    }

    public void destroy() {
        if (receiver.registered) {
            context.unregisterReceiver(receiver);
            receiver.registered = false;
        }
    }
}
