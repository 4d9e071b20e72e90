package billing;

import app.asset.Intrinsics;

import billingapi.BillingOutcome;
import billingapi.ConsumeCallback;

import functions.Callback1;

import lang.Unit;

public final class ConsumeListener implements ConsumeCallback {
    public final Callback1<Integer, Unit> callback;
    public final String token;

    public ConsumeListener(String str, Callback1<? super Integer, Unit> callback) {
        this.token = str;
        this.callback = (Callback1<Integer, Unit>) callback;
    }

    @Override
    public final void onConsumeResponse(BillingOutcome billingResult, String returnedToken) {
        Intrinsics.checkNotNullParameter(returnedToken, "returnedToken");
        if (Intrinsics.areEqual(returnedToken, token)) {
            int responseCode = billingResult.responseCode;

            Callback1<Integer, Unit> callback = this.callback;
            if (callback != null) {
                // A response code of 0 means success and is reported as null
                callback.invoke(responseCode == 0 ? null : Integer.valueOf(responseCode));
            }
        }
    }
}
