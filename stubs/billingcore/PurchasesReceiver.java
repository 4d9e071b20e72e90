// Stand-in for Google Play Billing's receiver of the Play Store's purchase broadcasts. Only the Play
// Store sends them, and there is none here, so a broadcast carries nothing to report.
package billingcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PurchasesReceiver extends BroadcastReceiver {
    public final BroadcastManager manager;
    public boolean registered;

    public PurchasesReceiver(BroadcastManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
