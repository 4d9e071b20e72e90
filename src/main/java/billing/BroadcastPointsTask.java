/*
 * Runnable that sends a points-changed broadcast stamped with timestamp extras when the shared
 * changed flag is set. It then always shows the message as a toast through the BillingHelper's
 * context.
 */
package billing;

import android.content.Intent;

import sudoku.game.IntentTokenHelper;

import app.ui.UiHelper;

import kotlin.jvm.internal.Ref;

/*
 * Broadcasts a points change if the points changed, then displays a message.
 */
public final class BroadcastPointsTask implements Runnable {
    /**
     * Kotlin Ref holders are read when run executes, so changes made to them after construction
     * are seen.
     */
    public final Ref.BooleanRef changed;
    public final BillingHelper billingClient;
    public final Ref.ObjectRef<String> message;

    public BroadcastPointsTask(Ref.BooleanRef changed, BillingHelper billingClient, Ref.ObjectRef<String> message) {
        this.changed = changed;
        this.billingClient = billingClient;
        this.message = message;
    }

    @Override
    public final void run() {
        if (this.changed.element) {
            Intent intent = new Intent("com.calnozo.sudoku.PointsChanged");
            IntentTokenHelper.INSTANCE.addTimestampExtras(billingClient.context, intent);
            billingClient.context.sendBroadcast(intent);
        }
        UiHelper.INSTANCE.showToastMessage(this.billingClient.context, message.element, 1, true);
    }
}
