// Stand-in for Google Play Billing's ProxyBillingActivity, which would show the Play Store's purchase
// screen for the BUY_INTENT extra. There is no Play Store here: it closes at once and no purchase
// follows from it (a test reports one through b_2.testReportPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
