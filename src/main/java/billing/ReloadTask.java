/*
 * Shows a fixed message as a toast in the BillingHelper's context each time it runs, so it can be
 * handed to anything that runs a Runnable.
 */
package billing;

import app.ui.UiHelper;

/*
 * Runnable to put up a toast message.
 */
public final class ReloadTask implements Runnable {
    public final BillingHelper billingClient;
    public final String message;

    public ReloadTask(BillingHelper billingHelper, String message) {
        this.billingClient = billingHelper;
        this.message = message;
    }

    @Override
    public final void run() {
        UiHelper.INSTANCE.showToastMessage(billingClient.context, message, 1, true);
    }
}
