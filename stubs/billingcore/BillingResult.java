// Stand-in for Google Play Billing's BillingResult: a response code (0 OK, 1 cancelled by the user,
// 3 billing unavailable, -1 service disconnected, -2 feature not supported, -3 service timeout,
// 5 developer error ...) and a debug message.
package billingcore;

public class BillingResult {
    public int responseCode;
    public String debugMessage;
}
