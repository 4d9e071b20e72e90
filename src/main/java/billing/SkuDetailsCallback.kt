package billing

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import billingcore.BillingResult
import store.SkuDetailsListener

/** Called when the billing client retrieves details about available purchase items. */
class SkuDetailsCallback(private val activity: Activity, private val client: BillingHelper, private val callback: (Int?, Array<String>?) -> Unit) : SkuDetailsListener {

  override fun onSkuDetailsResponse(result: BillingResult, skuDetails: List<SkuDetails>?) {
    val responseCode = result.responseCode

    // Return the results to the listener on the UI thread.
    activity.runOnUiThread(SkuDetailsDispatch(responseCode, skuDetails, client, callback))
  }


  /**
   * Runs on the UI thread, so the details are stored and the callback fires there. A null list
   * counts as failure even with code 0, and the callback then gets code 0 and null.
   */
  private class SkuDetailsDispatch(private val responseCode: Int, private val skuDetails: List<SkuDetails>?, private val client: BillingHelper, private val callback: (Int?, Array<String>?) -> Unit) : Runnable {

    override fun run() {
      // On success, save details about virtual items, then collect their titles.
      if (responseCode == 0 && skuDetails != null) {
        // Code 0 is the billing library's OK result.
        client.skuDetails = skuDetails.toTypedArray()

        // The results of this method are propagated to the callback.
        client.collectPointsTitles(callback)
      } else {
        // On error, dispatch a notification.
        callback(responseCode, null)
      }
    }

  }

}
