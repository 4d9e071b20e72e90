// Stand-in for Google Play Billing's call that queries the owned purchases of one product type
// (obfuscated e_2). Run through b_2.f; it answers with the purchases a test has set up with
// b_2.testAddOwnedPurchase (none otherwise).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import billingapi.PurchasesCallback;
import billingcore.BillingResults;

public final class e_2 implements Callable<Object> {
    private final b_2 client;
    private final PurchasesCallback listener;

    public e_2(b_2 client, String skuType, PurchasesCallback listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        listener.onPurchasesResponse(BillingResults.OK, new ArrayList<Purchase>(client.testOwned));
        return null;
    }
}
