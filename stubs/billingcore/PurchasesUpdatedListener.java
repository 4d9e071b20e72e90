// Stand-in for Google Play Billing's PurchasesUpdatedListener: told how a purchase flow ended, with
// the purchases concerned (null if none).
package billingcore;

import java.util.List;

import com.android.billingclient.api.Purchase;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
