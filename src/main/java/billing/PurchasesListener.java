package billing;

import com.android.billingclient.api.Purchase;

import app.asset.Intrinsics;

import billingapi.BillingOutcome;
import billingapi.PurchasesCallback;

import java.util.List;

public final class PurchasesListener implements PurchasesCallback {
    public final BillingHelper billingHelper;

    public PurchasesListener(BillingHelper billingHelper) {
        this.billingHelper = billingHelper;
    }

    @Override
    public final void onPurchasesResponse(BillingOutcome billingResult, List<Purchase> returnedPurchases) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(returnedPurchases, "returnedPurchases");
        if (billingResult.responseCode == 0) {
            BillingHelper.processPurchases(billingHelper, returnedPurchases, false);
        }
    }
}
