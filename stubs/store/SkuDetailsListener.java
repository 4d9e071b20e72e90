// Stand-in for Google Play Billing's SkuDetailsResponseListener: gets the result of a product
// details query (null details on failure).
package store;

import java.util.List;

import billingcore.BillingResult;

import com.android.billingclient.api.SkuDetails;

public interface SkuDetailsListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
