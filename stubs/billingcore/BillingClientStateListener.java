// Stand-in for Google Play Billing's BillingClientStateListener: told how setting up the connection
// to the billing service ended, and when the service disconnects.
package billingcore;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
