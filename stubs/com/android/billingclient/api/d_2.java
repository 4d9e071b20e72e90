// Stand-in for Google Play Billing's BillingFlowParams (obfuscated d_2): the parameters of one
// purchase flow, filled in field by field by BillingHelper.onActivityResult.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    /** Whether the products name a package (extra buy-intent parameters needed). */
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    /** Purchase token of the product being replaced. */
    public String c;
    /** Obfuscated profile id. */
    public String d;
    /** Proration mode, 0 for none. */
    public int e;
    /** Product details parameters (c_2). */
    public List<Object> f;
    /** The products to buy. */
    public ArrayList<SkuDetails> g;
    /** Whether the purchase is a VR purchase. */
    public boolean h;
}
