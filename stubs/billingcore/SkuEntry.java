// Stand-in for Google Play Billing's entry of a product details query: one product id.
package billingcore;

public final class SkuEntry {
    public final String sku;

    public SkuEntry(String sku) {
        this.sku = sku;
    }
}
