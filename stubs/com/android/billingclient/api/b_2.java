// Stand-in for Google Play Billing's BillingClient implementation (obfuscated b_2), as on a device
// without the Play Store. Connecting, launching a purchase and closing are done by the app's
// BillingHelper, which reads and writes the fields below; on its own this client never gets bound
// to a billing service, so it is never ready and no purchase ever succeeds.
//
// Test hook: a test plays the Play Store through the public test* members below (nothing in the
// app calls them). The client belongs to the app's BillingHelper:
// (b_2) ((BillingHelper) app.billingHelper).billingClient.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import billingcore.BillingResult;
import billingcore.BillingResults;
import billingcore.BillingServiceConnection;
import billingcore.BroadcastManager;
import billingcore.PurchasesUpdatedListener;

public class b_2 extends a_2 {
    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed for good. */
    public int a_4;
    /** Billing library version sent to the service. */
    public String b = "stand-in";
    /** Handler of the main thread. */
    public Handler c_3;
    /** Holds the receiver of the Play Store's purchase broadcasts. */
    public BroadcastManager d;
    /** Application context. */
    public Context e;
    /** The bound billing service, null while not bound. */
    public Object f;
    /** Connection to the billing service while binding or bound. */
    public BillingServiceConnection g;
    /** What the bound service supports: subscriptions (h), extra buy-intent parameters (j), pending
     *  purchases (k), offer tokens (m), package names (n), multi-item purchases (o), product
     *  details (p). Nothing without a service. */
    public boolean h, j, k, m, n, o, p;
    /** Pending purchases enabled by the app. */
    public boolean q;
    /** Alternative billing enabled. */
    public boolean r;
    /** Executor of service calls; this stand-in runs them at once and keeps none. */
    public ExecutorService s;

    private final PurchasesUpdatedListener listener;

    /** Products a test has set up (answer to product queries). */
    public final List<SkuDetails> testProducts = new CopyOnWriteArrayList<SkuDetails>();
    /** Purchases the user owns, set up by a test or bought through testReportPurchase (answer to
     *  purchase queries); consuming one removes it. */
    public final List<Purchase> testOwned = new CopyOnWriteArrayList<Purchase>();

    public b_2(boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        this.q = enablePendingPurchases;
        this.e = context.getApplicationContext();
        this.c_3 = new Handler(Looper.getMainLooper());
        this.d = new BroadcastManager(this.e);
        this.listener = listener;
    }

    @Override
    public boolean a() {
        return a_4 == 2 && f != null;
    }

    /** Handler the timeouts of service calls run on. */
    public Handler b() {
        return c_3;
    }

    /** Reports the result of a purchase flow that did not start to the PurchasesUpdatedListener. */
    public void c(final BillingResult result) {
        c_3.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, null);
            }
        });
    }

    /** The result to report when a service call could not be started. */
    public BillingResult d() {
        return BillingResults.SERVICE_DISCONNECTED;
    }

    /** Runs a call to the billing service. The stand-in runs it at once on the calling thread, so
     *  it never times out and onTimeout never runs; the future is done on return. */
    public Future<?> f(Callable<?> callable, long timeoutMillis, Runnable onTimeout, Handler handler) {
        FutureTask<?> task = new FutureTask<>(callable);
        task.run();
        return task;
    }

    /** The service's answer to a buy-intent request: OK, with no purchase screen to show. */
    public Bundle buyIntent() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        return result;
    }

    // ---- Test hook ----

    /** Test hook: behave as if the Play Store were installed and the client bound to it; a() is
     *  true from now until the app closes the connection (onAcknowledged). */
    public void testConnect() {
        a_4 = 2;
        f = this;
    }

    /** Test hook: a product the Play Store offers, e.g. ("points1", "10 points", "$0.99"). */
    public void testAddProduct(String productId, String title, String price) {
        try {
            testProducts.add(new SkuDetails(new JSONObject().put("productId", productId)
                    .put("type", "inapp").put("title", title).put("price", price).toString()));
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Test hook: a purchase the user owns, purchased or pending. */
    public void testAddOwnedPurchase(String productId, String purchaseToken, boolean pending) {
        testOwned.add(testPurchase(productId, purchaseToken, pending));
    }

    /** Test hook: the Play Store reports the end of a purchase flow to the app's
     *  PurchasesUpdatedListener, posted to the main thread. responseCode 0 is OK, 1 cancelled by
     *  the user, others failures. With a productId the report carries that purchase (and a purchase
     *  reported OK is owned from then on); with productId null it carries none. */
    public void testReportPurchase(int responseCode, String productId, String purchaseToken, boolean pending) {
        final BillingResult result = new BillingResult();
        result.responseCode = responseCode;
        result.debugMessage = "";
        final ArrayList<Purchase> purchases;
        if (productId == null) {
            purchases = null;
        } else {
            purchases = new ArrayList<Purchase>();
            purchases.add(testPurchase(productId, purchaseToken, pending));
            if (responseCode == 0) {
                testOwned.addAll(purchases);
            }
        }
        c_3.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
    }

    private static Purchase testPurchase(String productId, String purchaseToken, boolean pending) {
        try {
            return new Purchase(new JSONObject().put("productId", productId)
                    .put("purchaseToken", purchaseToken).put("purchaseState", pending ? 4 : 0).toString());
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
