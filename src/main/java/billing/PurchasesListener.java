/*
 * Forwards purchases from a successful query to BillingHelper.processPurchases, with false as its
 * second argument.
 */
package billing;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.internal.Intrinsics;

import billingcore.BillingResult;
import billingapi.PurchasesCallback;

import java.util.List;

public final class PurchasesListener implements PurchasesCallback {
    public final BillingHelper billingHelper;

    public PurchasesListener(BillingHelper billingHelper) {
        this.billingHelper = billingHelper;
    }

    @Override
    public final void onPurchasesResponse(BillingResult billingResult, List<Purchase> returnedPurchases) {
        // Both arguments are checked first, so a null result or list throws before anything is
        // processed.
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(returnedPurchases, "returnedPurchases");
        // Only response code 0 is handled; any other result is dropped without notice.
        if (billingResult.responseCode == 0) {
            billingHelper.processPurchases(returnedPurchases, false);
        }
    }
}
