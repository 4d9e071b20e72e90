// Stand-in for Google Play Billing's BillingClient (the obfuscated base class a_2): a() tells whether
// the client is connected to the billing service and ready. The only implementation is b_2.
package com.android.billingclient.api;

public abstract class a_2 {
    /** Whether the client is connected and ready for calls. */
    public abstract boolean a();
}
