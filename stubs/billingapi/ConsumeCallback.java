// Stand-in for Google Play Billing's ConsumeResponseListener: told how consuming a purchase ended.
package billingapi;

import billingcore.BillingResult;

public interface ConsumeCallback {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
