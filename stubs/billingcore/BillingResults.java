// Stand-in for Google Play Billing's table of ready-made BillingResults.
package billingcore;

public final class BillingResults {
    public static final BillingResult OK = result(0, "");
    public static final BillingResult SERVICE_DISCONNECTED = result(-1, "Service connection is disconnected.");
    public static final BillingResult NOT_READY = result(-1, "Service connection is not ready.");
    public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = result(-2, "Subscriptions are not supported.");
    public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = result(-2, "Extra parameters for the buy intent are not supported.");
    public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = result(-2, "Multi-item purchases are not supported.");
    public static final BillingResult PRODUCT_DETAILS_NOT_SUPPORTED = result(-2, "Purchases with product details are not supported.");
    public static final BillingResult ALTERNATIVE_BILLING_NOT_SUPPORTED = result(-2, "Alternative billing is not supported.");
    public static final BillingResult OFFER_TOKEN_NOT_SUPPORTED = result(-2, "Offer tokens are not supported.");
    public static final BillingResult SERVICE_TIMEOUT = result(-3, "Timeout communicating with the service.");
    public static final BillingResult BILLING_UNAVAILABLE = result(3, "Billing service unavailable on device.");
    public static final BillingResult CONNECTION_IN_PROGRESS = result(5, "Client is already connecting.");
    public static final BillingResult EMPTY_SKU_TYPE = result(5, "The product type must not be empty.");
    public static final BillingResult INVALID_PRODUCT_TYPE = result(5, "Invalid product type.");

    /**
     * Each constant is one shared BillingResult with public, writable fields, so a change by any
     * holder shows in every later use; Play Billing's BillingResult is built by its Builder and
     * read through getters.
     */
    private static BillingResult result(int responseCode, String debugMessage) {
        BillingResult result = new BillingResult();
        result.responseCode = responseCode;
        result.debugMessage = debugMessage;
        return result;
    }
}
