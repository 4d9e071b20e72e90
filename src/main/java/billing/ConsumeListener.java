/*
 * Adapts a billing consume callback to a Kotlin function. It acts only on responses whose token
 * equals the one it was built with, and passes the outcome to the function.
 */
package billing;

import kotlin.jvm.internal.Intrinsics;

import billingcore.BillingResult;
import billingapi.ConsumeCallback;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class ConsumeListener implements ConsumeCallback {
    /**
     * May be null, in which case matching responses are dropped.
     */
    public final Function1<Integer, Unit> callback;
    public final String token;

    public ConsumeListener(String str, Function1<? super Integer, Unit> callback) {
        this.token = str;
        this.callback = (Function1<Integer, Unit>) callback;
    }

    @Override
    public final void onConsumeResponse(BillingResult billingResult, String returnedToken) {
        Intrinsics.checkNotNullParameter(returnedToken, "returnedToken");
        // Responses for other tokens are ignored, so one listener never reports another purchase's
        // result.
        if (Intrinsics.areEqual(returnedToken, token)) {
            int responseCode = billingResult.responseCode;

            Function1<Integer, Unit> callback = this.callback;
            if (callback != null) {
                // A response code of 0 means success and is reported as null
                callback.invoke(responseCode == 0 ? null : Integer.valueOf(responseCode));
            }
        }
    }
}
