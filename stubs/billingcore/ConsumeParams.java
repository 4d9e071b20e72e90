// Stand-in for Google Play Billing's ConsumeParams: the token of the purchase to consume.
package billingcore;

public final class ConsumeParams {
    public String purchaseToken;
}
