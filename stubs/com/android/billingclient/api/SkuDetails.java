// Stand-in for Google Play Billing's SkuDetails: the details of one product as a JSON object
// (productId, type, title, price; packageName when set).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    /** The product details. */
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        this.b = new JSONObject(json);
    }

    /** Product id. */
    public String a() {
        return b.optString("productId");
    }

    /** Product type ("inapp", "subs"). */
    public String b() {
        return b.optString("type");
    }

    /** Package name, empty when not set. */
    public String c() {
        return b.optString("packageName");
    }
}
