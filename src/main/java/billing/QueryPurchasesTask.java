/*
 * Runs a purchase query for the "inapp" product type on the BillingHelper's client and reports to
 * a new PurchasesListener. When the query is submitted through clientImpl.f with a non-null
 * return, run ends without calling the listener. Every other path calls the listener once, with a
 * BillingResult and an empty list.
 */
package billing;

import android.text.TextUtils;

import billingcore.BillingResult;
import billingcore.BillingResults;
import billingapi.TimeoutNotifier;

import playinternal.BillingLog;
import playinternal.ImmutableLists;
import playinternal.ImmutableSequence;
import playinternal.SequenceDefaults;

/*
 * Queries the in-app purchases and hands them to a PurchasesListener.
 */
public final class QueryPurchasesTask implements Runnable {

    public final BillingHelper billingClient;

    public QueryPurchasesTask(BillingHelper billingHelper) {
        this.billingClient = billingHelper;
    }

    @Override
    public final void run() {
        BillingHelper billingHelper = this.billingClient;
        com.android.billingclient.api.a_2 client = billingHelper.billingClient;
        PurchasesListener listener = new PurchasesListener(billingHelper);
        // The client must be a b_2 instance, or this cast throws ClassCastException.
        com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
        BillingResult result;
        // When clientImpl.a() returns false, the listener gets NOT_READY.
        if (!clientImpl.a()) {
            result = BillingResults.NOT_READY;
        } else if (!TextUtils.isEmpty("inapp")) {
            com.android.billingclient.api.e_2 callable = new com.android.billingclient.api.e_2(clientImpl, "inapp", listener);
            // Return early while the query is still pending
            if (clientImpl.f(callable, 30000L, new TimeoutNotifier(listener, 1), clientImpl.b()) != null) {
                return;
            }
            // A null return from f leaves the result from clientImpl.d().
            result = clientImpl.d();
        } else {
            BillingLog.warn("BillingClient", "Please provide a valid product type.");
            result = BillingResults.INVALID_PRODUCT_TYPE;
        }
        ImmutableSequence ignored = SequenceDefaults.DEFAULT;
        // A code-0 result here still reaches processPurchases, with the empty list.
        listener.onPurchasesResponse(result, ImmutableLists.EMPTY);
    }
}
