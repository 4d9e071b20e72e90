// Stand-in for Google Play Billing's Purchase: one purchase as a JSON object (productId,
// purchaseToken, purchaseState where 4 means pending and anything else purchased).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    /** The purchase. */
    public final JSONObject c;

    public Purchase(String json) throws JSONException {
        this.c = new JSONObject(json);
    }

    /** Purchase token. */
    public String a() {
        return c.optString("purchaseToken");
    }

    /** Ids of the purchased products. */
    public List<String> b() {
        List<String> ids = new ArrayList<String>();
        ids.add(c.optString("productId"));
        return ids;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
