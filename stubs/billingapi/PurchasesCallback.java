// Stand-in for Google Play Billing's PurchasesResponseListener: gets the result of a query of the
// owned purchases.
package billingapi;

import java.util.List;

import billingcore.BillingResult;

import com.android.billingclient.api.Purchase;

public interface PurchasesCallback {
    void onPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
