package billing;

import android.content.Intent;

import sudoku.game.IntentTokenHelper;

import app.ui.UiHelper;

import support.BooleanHolder;
import support.ValueHolder;

/*
 * Broadcasts a points change if the points changed, then displays a message.
 */
public final class BroadcastPointsTask implements Runnable {
    public final BooleanHolder changed;
    public final BillingHelper billingClient;
    public final ValueHolder<String> message;

    public BroadcastPointsTask(BooleanHolder changed, BillingHelper billingClient, ValueHolder<String> message) {
        this.changed = changed;
        this.billingClient = billingClient;
        this.message = message;
    }

    @Override
    public final void run() {
        if (this.changed.value) {
            Intent intent = new Intent("com.calnozo.sudoku.PointsChanged");
            IntentTokenHelper.INSTANCE.addTimestampExtras(billingClient.context, intent);
            billingClient.context.sendBroadcast(intent);
        }
        UiHelper.showToastMessage(UiHelper.INSTANCE, this.billingClient.context, message.value, 1, false, 8);
    }
}
