/*
 * Sells point packs through Play Billing. It connects a billing client and loads the details of
 * the products in skuIds. It turns each product title into a point count, launches the purchase
 * screen for a chosen product, then consumes each bought purchase and adds its points to the app
 * settings. onStart drives the order: startConnection, then requestPermissions (which queries
 * product details through SkuDetailsCallback while skuDetails is null), then a QueryPurchasesTask
 * thread; later purchases arrive through onPurchasesUpdated. skuDetails is the state most methods
 * share: onActivityResult indexes it by requestCode, and messages look up point counts in it by
 * product id. Messages reach the UI as tasks posted on mainHandler, and onAcknowledged ends the
 * connection so that startConnection refuses to reconnect.
 */
package billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import billingcore.BillingClientStateListener
import billingcore.BillingResult
import billingcore.BillingResults
import billingcore.BillingServiceConnection
import billingcore.BuyIntentExtraParamsCall
import billingcore.ConsumeParams
import billingcore.Loader
import billingcore.Patcher
import billingcore.PurchasesReceiver
import billingcore.PurchasesUpdatedListener
import billingcore.ServiceCall
import billingcore.SkuEntry
import billingcore.TimeoutCallback

import billinginternal.ArrayItemList
import billinginternal.BillingUtil

import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku

import java.util.Arrays
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.jvm.internal.Ref

class BillingHelper(@JvmField var context: Context) : PurchaseFlow, PurchasesUpdatedListener {
    
    /**
     * The helper passes itself as the third constructor argument, since it implements
     * PurchasesUpdatedListener. Several methods cast this field to b_2, so it must keep holding
     * that type.
     */
    @JvmField
    var billingClient: com.android.billingclient.api.a_2 =
            com.android.billingclient.api.b_2(true, context, this)
    /**
     * Only the most recent token is kept, so processPurchases skips a purchase only when it
     * repeats the token handled just before it.
     */
    var lastPurchaseToken: String? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until product details are loaded. Its indexes are the requestCode values that
     * onActivityResult accepts, and findSkuDetails searches it by product id.
     */
    var skuDetails: Array<SkuDetails>? = null
    
    /**
     * Splits the update into success, which consumes and credits purchases, and failure, which
     * reports one error per product.
     */
    override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
    ) {
        val responseCode = billingResult.responseCode
        // A response code of 0 with a null or empty list does nothing at all.
        if (responseCode == 0) {
            if (purchases != null && !purchases.isEmpty()) {
                // Processing runs on a new thread, with processPendings set to true so that
                // pending purchases are reported to the user.
                Thread(Runnable { processPurchases(purchases, true) })
                        .start()
            }
        } else {
            // 3 for a purchase canceled by the user, 4 for any other failure
            val state = if (responseCode == 1) 3 else 4
            // With no purchase list, one error is shown with no product. For example, code 1
            // becomes state 3, and code 6 becomes state 4.
            if (purchases == null) {
                reportPurchaseError(state, null, responseCode)
            } else {
                purchases.forEach {
                    reportPurchaseError(state, it, responseCode)
                }
            }
        }
    }
    
    /**
     * For each purchase, either reports it as pending, or consumes it, credits the points of each
     * of its products and posts a message on the main thread. The processPendings flag only
     * decides whether pending purchases produce a message.
     */
    fun processPurchases(
            purchases: List<Purchase>,
            processPendings: Boolean
    ) {
        purchases.forEach {
            // purchaseState defaults to 1 when the field is missing, so only a stored value of 4
            // counts as pending. Any other value is treated as purchased.
            val purchaseState =
                    if (it.c.optInt("purchaseState", 1) != 4) {
                        Purchase.PurchaseState.PURCHASED
                    } else {
                        Purchase.PurchaseState.PENDING
                    }
            when (purchaseState) {
                Purchase.PurchaseState.PENDING -> {
                    // Pending purchases are neither consumed nor credited; state 2 is shown with a
                    // null response code.
                    if (processPendings) {
                        reportPurchaseError(2, it, null)
                    }
                }
                Purchase.PurchaseState.PURCHASED -> {
                    // A token equal to lastPurchaseToken ends this purchase's iteration before
                    // consuming or crediting, so the same purchase delivered twice in a row is
                    // credited once.
                    it.a().also { purchaseToken ->
                        if (purchaseToken == lastPurchaseToken) {
                            return@forEach
                        }
                        lastPurchaseToken = purchaseToken
                    }
                    // consume it :-)
                    val logger = ConsumeFailureLogger(it)
                    val purchaseToken = it.a()
                    val consumeParams = ConsumeParams()
                    consumeParams.purchaseToken = purchaseToken
                    
                    val listener = ConsumeListener(purchaseToken, logger)
                    
                    val bc = billingClient as com.android.billingclient.api.b_2
                    // When bc.a() is false, the consume request is never sent and the listener
                    // gets SERVICE_DISCONNECTED at once.
                    if (!bc.a()) {
                        listener.onConsumeResponse(
                                BillingResults.SERVICE_DISCONNECTED,
                                consumeParams.purchaseToken
                        )
                    } else if (bc.f(
                                    ServiceCall(bc, consumeParams, listener, 0),
                                    30000L,
                                    Loader(listener, consumeParams, 1),
                                    bc.b()
                            ) == null) {
                        // A null result from bc.f means the request was not scheduled, and the
                        // listener receives bc.d() in its place.
                        listener.onConsumeResponse(bc.d(), consumeParams.purchaseToken)
                    }
                    
                    // Crediting does not wait for the consume response. It runs as soon as the
                    // request has been handed off.
                    val resources = context.resources
                    // The Ref holders let BroadcastPointsTask, which runs later on the main
                    // thread, read the message and the success flag set here.
                    val message = Ref.ObjectRef<String?>()
                    val success = Ref.BooleanRef()
                    
                    // Products missing from skuDetails are skipped, so nothing is credited for
                    // them until the details are loaded.
                    it.b().forEach { sku ->
                        val details = findSkuDetails(sku) ?: return@forEach
                        val points = parsePoints(details)
                        // Titles without a number give -1, and a title of "0 points" gives 0.
                        // Neither credits points or posts a message.
                        if (points > 0) {
                            try {
                                (context.applicationContext as VersatileSudoku)
                                        .getSettings()
                                        .addPoints(points)
                                // For points = 50, the text is the purchaseSuccess string
                                // formatted with an empty argument, a newline, then the
                                // pointsAdded plural chosen by 50 and formatted with 50.
                                message.element = resources.getString(
                                        R.string.purchaseSuccess,
                                        ""
                                ) +
                                        "\n" +
                                        resources.getQuantityString(
                                                R.plurals.pointsAdded,
                                                points,
                                                points
                                        )
                                success.element = true
                            } catch (e: Exception) {
                                // A failure while adding points turns the exception's message into
                                // the text shown, with success set to false.
                                message.element = e.localizedMessage
                                success.element = false
                            }
                            // An exception with no localized message leaves the text null, and
                            // then nothing is posted.
                            if (message.element != null) {
                                mainHandler.post(
                                        BroadcastPointsTask(success, this, message)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Requires skuDetails to be loaded, because of the non-null assertion. Passes the titles as
     * the second callback argument with a null error.
     */
    fun collectPointsTitles(callback: (error: Int?, permissionsNeeded: Array<String>?) -> Unit) {
        val details = skuDetails!!
        val titles = details.mapNotNull { sku ->
            val points = parsePoints(sku)
            if (points > 0) {
                // Titles keep the order of skuDetails, and products without points are dropped.
                // For example, a title "20 points" with a price "$1.99" formats pointsPriceTitle
                // with 20 and "$1.99".
                context.getString(R.string.pointsPriceTitle, points, sku.b.optString("price"))
            } else {
                null
            }
        }
        callback(null, titles.toTypedArray())
    }
    
    /**
     * Starts the purchase of the product at index requestCode in skuDetails. Returns false only
     * when the details are not loaded or the index is out of range; every other path returns true,
     * whether the launch succeeded or not.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int): Boolean {
        // With three loaded products, requestCode 0 to 2 is accepted, and 3 or -1 returns false.
        if (skuDetails == null || requestCode < 0 || requestCode > skuDetails!!.size - 1) {
            return false
        }
        val skuDetails = skuDetails!![requestCode]
        
        val skuDetailsParamsList = ArrayList<SkuDetails>().apply { add(skuDetails) }
        
        if (skuDetailsParamsList.isEmpty()) {
            throw IllegalArgumentException("Details of the products must be provided.")
        }
        if ((skuDetailsParamsList as List<SkuDetails?>).contains(null)) {
            throw IllegalArgumentException("SKU cannot be null.")
        }
        if (skuDetailsParamsList.size > 1) {
            val sku = skuDetailsParamsList[0]
            val productType = sku.b()
            for (i in 0 until skuDetailsParamsList.size) {
                val skuDetails = skuDetailsParamsList[i]
                if (productType != "play_pass_subs" &&
                        skuDetails.b() != "play_pass_subs" &&
                        productType != skuDetails.b()
                ) {
                    throw IllegalArgumentException("SKUs should have the same type.")
                }
            }
            val packageName = sku.c()
            for (i in 0 until skuDetailsParamsList.size) {
                val skuDetails = skuDetailsParamsList[i]
                if (productType != "play_pass_subs" &&
                        skuDetails.b() != "play_pass_subs" &&
                        packageName != skuDetails.c()
                ) {
                    throw IllegalArgumentException("All SKUs must have the same package name.")
                }
            }
        }
        
        // Flow parameters hold only the chosen product. The remaining fields are fixed to null, 0,
        // false or empty, so only flowParams.a can trip the extra-params check below.
        val flowParams = com.android.billingclient.api.d_2()
        // flowParams.a is true when the product's c() value is non-empty. In that case the launch
        // needs bc.j, or it stops with EXTRA_PARAMS_NOT_SUPPORTED.
        flowParams.a = !skuDetailsParamsList[0].c().isEmpty()
        flowParams.b = null
        flowParams.d = null
        flowParams.c = null
        flowParams.e = 0
        flowParams.g = ArrayList(skuDetailsParamsList)
        flowParams.h = false
        flowParams.f = ArrayItemList.EMPTY
        
        val bc = billingClient as com.android.billingclient.api.b_2
        
        // null once the purchase screen has been started, otherwise the result to report
        val billingResult: BillingResult? = run launch@{
            // The checks run in this order, and the first one that fails decides the result handed
            // to bc.c after the block. A subscription on a client lacking bc.h is refused before
            // any flag checks.
            if (!bc.a()) {
                return@launch BillingResults.SERVICE_DISCONNECTED
            }
            val purchaseList = ArrayList<SkuDetails>()
            purchaseList.addAll(flowParams.g)
            val productDetailsList = flowParams.f
            val purchaseIterator = purchaseList.iterator()
            val firstSku = if (purchaseIterator.hasNext()) purchaseIterator.next() else null
            val productIterator = productDetailsList.iterator()
            val productDetailsParams =
                    (if (productIterator.hasNext()) productIterator.next() else null)
                            as com.android.billingclient.api.c_2?
            val sku = firstSku!!.a()
            val skuType = firstSku.b()
            // Only the type "subs" is gated here; the "inapp" products this helper queries pass
            // through.
            if (skuType == "subs" && !bc.h) {
                BillingUtil.logWarning("BillingClient", "Current client doesn't support subscriptions.")
                return@launch BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED
            }
            if ((flowParams.h || flowParams.b != null || flowParams.d != null ||
                            flowParams.e != 0 || flowParams.a) && !bc.j
            ) {
                BillingUtil.logWarning(
                        "BillingClient",
                        "Current client doesn't support extra params for buy intent."
                )
                return@launch BillingResults.EXTRA_PARAMS_NOT_SUPPORTED
            }
            if (purchaseList.size > 1 && !bc.o) {
                BillingUtil.logWarning("BillingClient", "Current client doesn't support multi-item purchases.")
                return@launch BillingResults.MULTI_ITEM_NOT_SUPPORTED
            }
            if (!productDetailsList.isEmpty() && !bc.p) {
                BillingUtil.logWarning(
                        "BillingClient",
                        "Current client doesn't support purchases with ProductDetails."
                )
                return@launch BillingResults.PRODUCT_DETAILS_NOT_SUPPORTED
            }
            // bc.r adds the enableAlternativeBilling extra below, but only when bc.j is also set;
            // otherwise the launch stops here.
            val alternativeBilling = bc.r
            if (alternativeBilling && !bc.j) {
                BillingUtil.logWarning("BillingClient", "Current client doesn't support alternative billing.")
                return@launch BillingResults.ALTERNATIVE_BILLING_NOT_SUPPORTED
            }
            
            val handler: Handler
            val purchaseCallable: Callable<*>
            // With bc.j, the purchase is requested with a Bundle of extras. Without it, a plain
            // ServiceCall carries only the product id and type.
            if (bc.j) {
                val pendingPurchasesEnabled = bc.k
                val pendingPurchasesAllowed = bc.q
                val libraryVersion = bc.b
                val extraParams = Bundle()
                extraParams.putString("playBillingLibraryVersion", libraryVersion)
                val prorationMode = flowParams.e
                // A prorationMode of 0 means none, so the key is left out of the Bundle.
                if (prorationMode != 0) {
                    extraParams.putInt("prorationMode", prorationMode)
                }
                if (!TextUtils.isEmpty(flowParams.b)) {
                    extraParams.putString("accountId", flowParams.b)
                }
                if (!TextUtils.isEmpty(flowParams.d)) {
                    extraParams.putString("obfuscatedProfileId", flowParams.d)
                }
                if (flowParams.h) {
                    extraParams.putBoolean("vr", true)
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putStringArrayList(
                            "skusToReplace",
                            ArrayList<String?>(Arrays.asList(null as String?))
                    )
                }
                if (!TextUtils.isEmpty(flowParams.c)) {
                    extraParams.putString("oldSkuPurchaseToken", flowParams.c)
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("oldSkuPurchaseId", null)
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("paymentsPurchaseParams", null)
                }
                // enablePendingPurchases is sent only when both bc.k and bc.q are set.
                if (pendingPurchasesEnabled && pendingPurchasesAllowed) {
                    extraParams.putBoolean("enablePendingPurchases", true)
                }
                if (alternativeBilling) {
                    extraParams.putBoolean("enableAlternativeBilling", true)
                }
                if (!purchaseList.isEmpty()) {
                    val skuIdentifiersList = ArrayList<String>()
                    val skuTokensList = ArrayList<String>()
                    val skuIdOfferIdList = ArrayList<String>()
                    val skuIdOfferTypeList = ArrayList<Int>()
                    val skuIdSerializedDocidList = ArrayList<String>()
                    var hasToken = false
                    var hasOfferId = false
                    var hasOfferType = false
                    var hasSerializedDocid = false
                    // Each offer list gets one entry per product, even an empty one, so positions
                    // line up with purchaseList. A list enters the Bundle only if some entry is
                    // non-empty. For example, tokens "" and "x" give ["", "x"].
                    purchaseList.forEach { skuDetails ->
                        if (!skuDetails.b.optString("skuDetailsToken").isEmpty()) {
                            skuIdentifiersList.add(
                                    skuDetails.b.optString("skuDetailsToken")
                            )
                        }
                        // The camel-case key is read first, and the snake-case key is used only
                        // when the first is empty.
                        var offer = skuDetails.b.optString("offerIdToken")
                        if (offer.isEmpty()) {
                            offer = skuDetails.b.optString("offer_id_token")
                        }
                        val offerId = skuDetails.b.optString("offer_id")
                        // optInt returns 0 for a missing field, so 0 counts as no offer type and
                        // does not set hasOfferType.
                        val offerType = skuDetails.b.optInt("offer_type")
                        val serializedDocid = skuDetails.b.optString("serializedDocid")
                        skuTokensList.add(offer)
                        hasToken = hasToken or !TextUtils.isEmpty(offer)
                        skuIdOfferIdList.add(offerId)
                        hasOfferId = hasOfferId or !TextUtils.isEmpty(offerId)
                        skuIdOfferTypeList.add(offerType)
                        hasOfferType = hasOfferType or (offerType != 0)
                        hasSerializedDocid = hasSerializedDocid or !TextUtils.isEmpty(serializedDocid)
                        skuIdSerializedDocidList.add(serializedDocid)
                    }
                    // Unlike the offer lists, skuDetailsTokens holds only the non-empty tokens, so
                    // it may be shorter than purchaseList.
                    if (!skuIdentifiersList.isEmpty()) {
                        extraParams.putStringArrayList(
                                "skuDetailsTokens",
                                skuIdentifiersList
                        )
                    }
                    if (hasToken) {
                        extraParams.putStringArrayList(
                                "SKU_OFFER_ID_TOKEN_LIST",
                                skuTokensList
                        )
                    }
                    if (hasOfferId) {
                        extraParams.putStringArrayList(
                                "SKU_OFFER_ID_LIST",
                                skuIdOfferIdList
                        )
                    }
                    if (hasOfferType) {
                        extraParams.putIntegerArrayList(
                                "SKU_OFFER_TYPE_LIST",
                                skuIdOfferTypeList
                        )
                    }
                    if (hasSerializedDocid) {
                        extraParams.putStringArrayList(
                                "SKU_SERIALIZED_DOCID_LIST",
                                skuIdSerializedDocidList
                        )
                    }
                    if (purchaseList.size > 1) {
                        val additionalSkusList =
                                ArrayList<String>(purchaseList.size - 1)
                        val additionalSkuTypesList =
                                ArrayList<String>(purchaseList.size - 1)
                        for (i in 1 until purchaseList.size) {
                            additionalSkusList.add(purchaseList[i].a())
                            additionalSkuTypesList.add(purchaseList[i].b())
                        }
                        extraParams.putStringArrayList(
                                "additionalSkus",
                                additionalSkusList
                        )
                        extraParams.putStringArrayList(
                                "additionalSkuTypes",
                                additionalSkuTypesList
                        )
                    }
                } else {
                    val additionalSkusList =
                            ArrayList<String>(productDetailsList.size - 1)
                    val additionalSkuTypesList =
                            ArrayList<String>(productDetailsList.size - 1)
                    val skuTokensList = ArrayList<String>()
                    val skuIdOfferIdList = ArrayList<String>()
                    if (productDetailsList.size > 0) {
                        val extraProductDetailsParams =
                                productDetailsList[0] as com.android.billingclient.api.c_2
                        throw NullPointerException()
                    }
                    
                    extraParams.putStringArrayList(
                            "SKU_OFFER_ID_TOKEN_LIST",
                            skuIdOfferIdList
                    )
                    if (!skuTokensList.isEmpty()) {
                        extraParams.putStringArrayList(
                                "skuDetailsTokens",
                                skuTokensList
                        )
                    }
                    if (!additionalSkusList.isEmpty()) {
                        extraParams.putStringArrayList(
                                "additionalSkus",
                                additionalSkusList
                        )
                        extraParams.putStringArrayList(
                                "additionalSkuTypes",
                                additionalSkuTypesList
                        )
                    }
                }
                
                // This check runs after the Bundle is built. Any offer token present requires
                // bc.m, or the launch returns OFFER_TOKEN_NOT_SUPPORTED.
                if (extraParams.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !bc.m) {
                    return@launch BillingResults.OFFER_TOKEN_NOT_SUPPORTED
                }
                
                val hasPackageName: Boolean
                // A non-empty c() value on the first product is sent as skuPackageName, and it
                // also enables the bc.n choice of client below.
                if (!TextUtils.isEmpty(firstSku.c())) {
                    extraParams.putString("skuPackageName", firstSku.c())
                    hasPackageName = true
                } else {
                    if (productDetailsParams != null) {
                        throw NullPointerException()
                    }
                    hasPackageName = false
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("accountName", null)
                }
                
                // A missing activity intent is only logged; the launch continues without proxy
                // extras.
                val intent = activity.intent
                if (intent == null) {
                    BillingUtil.logWarning("BillingClient", "Activity's intent is null.")
                } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                    val proxyPackage = intent.getStringExtra("PROXY_PACKAGE")
                    extraParams.putString("proxyPackage", proxyPackage)
                    // The version is read through bc.e's package manager. An uninstalled proxy
                    // package is reported as the text "package not found" and does not fail the
                    // launch.
                    try {
                        val pm = bc.e.packageManager
                        val versionName =
                                pm.getPackageInfo(proxyPackage!!, 0).versionName
                        extraParams.putString("proxyPackageVersion", versionName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        extraParams.putString(
                                "proxyPackageVersion",
                                "package not found"
                        )
                    }
                }
                
                // The first true condition picks the value passed to BuyIntentExtraParamsCall. For
                // example, with bc.p false, bc.n true and a package name present, it is 15.
                val client =
                        if (bc.p && !productDetailsList.isEmpty()) {
                            17
                        } else if (bc.n && hasPackageName) {
                            15
                        } else if (bc.k) {
                            9
                        } else if (flowParams.h) {
                            7
                        } else {
                            6
                        }
                
                purchaseCallable = BuyIntentExtraParamsCall(
                        bc,
                        client,
                        sku,
                        skuType,
                        flowParams,
                        extraParams
                )
                handler = bc.c_3
            } else {
                purchaseCallable = ServiceCall(bc, sku, skuType, 1)
                handler = bc.c_3
            }
            
            // Both branches run on handler bc.c_3. The result is awaited below for up to 5000 ms.
            val purchaseFuture = bc.f(
                    purchaseCallable,
                    5000L,
                    null,
                    handler
            )
            
            try {
                // A timeout in get throws TimeoutException, which the catches below map to
                // SERVICE_TIMEOUT.
                val purchaseResult =
                        purchaseFuture.get(5000L, TimeUnit.MILLISECONDS) as Bundle?
                val responseCode: Int =
                        BillingUtil.getResponseCode(purchaseResult, "BillingClient")
                val debugMessage: String? =
                        BillingUtil.getDebugMessage(purchaseResult, "BillingClient")
                // A non-zero code from the service becomes a BillingResult carrying that code and
                // the debug message.
                if (responseCode != 0) {
                    BillingUtil.logWarning(
                            "BillingClient",
                            "Unable to buy item, Error response code: $responseCode"
                    )
                    val billingResponse = BillingResult()
                    billingResponse.responseCode = responseCode
                    billingResponse.debugMessage = debugMessage
                    bc.c(billingResponse)
                    // This return leaves onActivityResult itself, since run is inline. The error
                    // has already gone to bc.c, so the null check after the block is skipped.
                    return true
                }
                // The PendingIntent under BUY_INTENT is handed to ProxyBillingActivity, which the
                // activity starts in order to show the purchase screen.
                val intent = Intent(activity, ProxyBillingActivity::class.java)
                val pendingIntent =
                        purchaseResult!!.getParcelable<PendingIntent>(
                                "BUY_INTENT"
                        )
                intent.putExtra("BUY_INTENT", pendingIntent)
                activity.startActivity(intent)
            } catch (e: TimeoutException) {
                BillingUtil.logException(
                        "BillingClient",
                        "Time out while launching billing flow. Try to reconnect",
                        e
                )
                return@launch BillingResults.SERVICE_TIMEOUT
            } catch (e: CancellationException) {
                BillingUtil.logException(
                        "BillingClient",
                        "Time out while launching billing flow. Try to reconnect",
                        e
                )
                return@launch BillingResults.SERVICE_TIMEOUT
            } catch (e: Exception) {
                BillingUtil.logException(
                        "BillingClient",
                        "Exception while launching billing flow. Try to reconnect",
                        e
                )
                return@launch BillingResults.SERVICE_DISCONNECTED
            }
            // Null marks a purchase screen that was started, so nothing is reported.
            null
        }
        if (billingResult != null) {
            bc.c(billingResult)
        }
        
        return true
    }
    
    /**
     * Calls f with null on success, or with the failing response code. An existing connection
     * succeeds at once, without touching the state in a_4.
     */
    fun startConnection(f: (input: Int?) -> Unit) {
        if (billingClient.a()) {
            f(null)
            return
        }
        val listener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                f(
                        if (responseCode == 0) {
                            null
                        } else {
                            responseCode
                        }
                )
            }
            
            // A later disconnect is ignored, and f is not called again.
            override fun onBillingServiceDisconnected() {}
        }
        
        val bc = billingClient as com.android.billingclient.api.b_2
        val billingResult: BillingResult
        if (bc.a()) {
            BillingUtil.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.")
            billingResult = BillingResults.OK
        } else if (bc.a_4 == 1) {
            // Service has been start and cannot be restarted while the service is still
            // connecting.
            BillingUtil.logWarning(
                    "BillingClient",
                    "Client is already in the process of connecting to billing service."
            )
            billingResult = BillingResults.CONNECTION_IN_PROGRESS
        } else if (bc.a_4 == 3) {
            // Service has been closed and cannot be re-used.
            BillingUtil.logWarning(
                    "BillingClient",
                    "Client was already closed and can't be reused. Please create another instance."
            )
            billingResult = BillingResults.SERVICE_DISCONNECTED
        } else {
            // a_4 is set to 1 before binding, so a second call made meanwhile gets
            // CONNECTION_IN_PROGRESS rather than binding twice.
            bc.a_4 = 1
            val manager = bc.d
            val receiver = manager.receiver as PurchasesReceiver
            val receiverContext = manager.context as Context
            
            // Register receiver
            val intentFilter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
            // The registered flag keeps the PURCHASES_UPDATED receiver from being registered twice
            // across repeated connection attempts.
            if (!receiver.registered) {
                receiverContext.registerReceiver(receiver.manager.receiver as PurchasesReceiver, intentFilter)
                receiver.registered = true
            }
            
            // Start binding flow and issue the warning message in the case of failure.
            BillingUtil.logVerbose("BillingClient", "Starting in-app billing setup.")
            // The listener is stored in the new connection object. After a successful bind, it is
            // the only holder of the listener.
            bc.g = BillingServiceConnection(bc, listener)
            val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            serviceIntent.setPackage("com.android.vending")
            // Only the first service found for the bind action, within com.android.vending, is
            // tried.
            val intentServices = bc.e.packageManager.queryIntentServices(serviceIntent, 0)
            if (intentServices != null && !intentServices.isEmpty()) {
                val resolveInfo = intentServices[0]
                val serviceInfo = resolveInfo.serviceInfo
                if (serviceInfo != null) {
                    val packageName = serviceInfo.packageName
                    val className = serviceInfo.name
                    val message: String
                    // The service must belong to com.android.vending and have a class name.
                    // Otherwise the device is logged as lacking a valid Play Store.
                    if ("com.android.vending" == packageName && className != null) {
                        val component = ComponentName(packageName, className)
                        val extraIntent = Intent(serviceIntent)
                        extraIntent.component = component
                        extraIntent.putExtra("playBillingLibraryVersion", bc.b)
                        // A successful bind returns without calling the listener here, so f is not
                        // called synchronously in that case.
                        if (bc.e.bindService(extraIntent, bc.g, Context.BIND_AUTO_CREATE)) {
                            BillingUtil.logVerbose("BillingClient", "Service was bonded successfully.")
                            return
                        }
                        message = "Connection to Billing service is blocked."
                    } else {
                        message = "The device doesn't have valid Play Store."
                    }
                    BillingUtil.logWarning("BillingClient", message)
                }
            }
            // Resetting a_4 to 0 lets a later call try the whole setup again. This failure is
            // reported synchronously as BILLING_UNAVAILABLE.
            bc.a_4 = 0
            BillingUtil.logVerbose("BillingClient", "Billing service unavailable on device.")
            billingResult = BillingResults.BILLING_UNAVAILABLE
        }
        // Every path that does not bind reaches here, so f runs on the caller's thread, with null
        // for an OK result or the code otherwise.
        listener.onBillingSetupFinished(billingResult)
    }
    
    /**
     * A purchase with several products produces one message per product; with no purchase, one
     * message is shown without a product.
     */
    fun reportPurchaseError(
            state: Int,
            purchase: Purchase?,
            responseCode: Int?
    ) {
        if (purchase == null) {
            showPurchaseError(state, null, responseCode)
        } else {
            purchase.b().forEach { showPurchaseError(state, it, responseCode) }
        }
    }
    
    /**
     * The message names the point count only when productId matches a loaded product whose title
     * has a positive number. Otherwise the product part is empty.
     */
    fun showPurchaseError(
            state: Int,
            productId: String?,
            responseCode: Int?
    ) {
        val resources = context.resources
        var pointsSpecifier: String? = null
        // For example, "points2" titled "20 points" gives pointsTitle with 20, which is then
        // wrapped in purchaseFor.
        findSkuDetails(productId)?.also {
            val points = parsePoints(it)
            if (points > 0) {
                pointsSpecifier = context.getString(R.string.pointsTitle, points)
            }
        }
        val productSpecifier =
                if (pointsSpecifier == null) {
                    ""
                } else {
                    resources.getString(
                            R.string.purchaseFor,
                            pointsSpecifier
                    )
                }
        
        // The state picks the message text, which is formatted with the product part and the
        // response code (null for pending purchases).
        val messageId = PurchaseUtils.getResponseMessageId(state)
        val message = resources.getString(messageId, productSpecifier, responseCode)
        // ReloadTask runs on the main looper, so this method may be called from the worker threads
        // that process purchases.
        mainHandler.post(ReloadTask(this, message))
    }
    
    /**
     * Linear search comparing each product's a() with productId. Returns null when skuDetails is
     * not loaded or no product matches.
     */
    fun findSkuDetails(productId: String?): SkuDetails? {
        val skuDetails = skuDetails ?: return null
        skuDetails.forEach { if (it.a() == productId) return it }
        return null
    }
    
    /**
     * Returns the point titles: at once when details are cached, otherwise after connecting and
     * querying the ids in skuIds.
     */
    override fun requestPermissions(activity: Activity,
                                    callback: (error: Int?, permissionsNeeded: Array<String>?) -> Unit) {
        // When details are already cached, no connection is made and the titles come straight from
        // collectPointsTitles.
        if (skuDetails != null) {
            collectPointsTitles(callback)
            return
        }
        startConnection {
            // A failed connection passes its response code as the error, with no titles.
            if (it != null) {
                callback(it, null)
                return@startConnection
            }
            
            // The result of the query goes to SkuDetailsCallback, which also receives the
            // activity, this helper and the caller's callback.
            val skuList = ArrayList(skuIds.toList())
            val listener = SkuDetailsCallback(activity, this, callback)
            
            val bc = billingClient as com.android.billingclient.api.b_2
            
            if (!bc.a()) {
                listener.onSkuDetailsResponse(
                        BillingResults.SERVICE_DISCONNECTED, null
                )
            } else if (!TextUtils.isEmpty("inapp")) {
                val skuParams = ArrayList<SkuEntry>()
                // An empty id in skuIds throws before any request is sent.
                for (sku in skuList) {
                    if (TextUtils.isEmpty(sku)) {
                        throw IllegalArgumentException("SKU must be set.")
                    }
                    skuParams.add(SkuEntry(sku))
                }
                // The "inapp" query uses 30000L and TimeoutCallback with 2. A null result from
                // bc.f means not scheduled, and the callback then receives bc.d().
                if (bc.f(
                                Patcher(
                                        bc,
                                        "inapp",
                                        skuParams,
                                        listener
                                ),
                                30000L,
                                TimeoutCallback(listener, 2),
                                bc.b()
                        ) == null) {
                    listener.onSkuDetailsResponse(
                            bc.d(), null
                    )
                }
            } else {
                BillingUtil.logWarning("BillingClient", "Please fix the input params. SKU type can't be empty.")
                listener.onSkuDetailsResponse(
                        BillingResults.EMPTY_SKU_TYPE, null
                )
            }
        }
    }
    
    /**
     * Ends the billing connection. Because the finally block sets a_4 to 3, a later
     * startConnection reports SERVICE_DISCONNECTED and never binds again.
     */
    override fun onAcknowledged() {
        val bc = billingClient as com.android.billingclient.api.b_2
        try {
            bc.d.destroy()
            if (bc.g != null) {
                val connection = bc.g
                // Under the connection's lock, the listener is dropped and the connection marked
                // disconnected, so setup results arriving afterwards have no listener to reach.
                synchronized(connection.lock) {
                    connection.listener = null
                    connection.disconnected = true
                }
            }
            // Unbinding happens only when both bc.g and bc.f are set. bc.f is cleared in either
            // case.
            if (bc.g != null && bc.f != null) {
                BillingUtil.logVerbose("BillingClient", "Unbinding from service.")
                bc.e.unbindService(bc.g)
                bc.g = null
            }
            bc.f = null
            val executor = bc.s
            if (executor != null) {
                executor.shutdownNow()
                bc.s = null
            }
        } catch (e: Exception) {
            BillingUtil.logException("BillingClient", "There was an exception while ending connection!", e)
        } finally {
            // Runs even when a teardown step throws, so the client is always marked closed.
            bc.a_4 = 3
        }
    }
    
    /**
     * Each step runs only if the one before succeeded: a failed connection or product query starts
     * no QueryPurchasesTask.
     */
    override fun onStart(activity: Activity) {
        startConnection {
            if (it == null) {
                // The products are loaded first, so that the points of a purchase found here are known.
                requestPermissions(activity) { error, _ ->
                    if (error == null) {
                        Thread(QueryPurchasesTask(this)).start()
                    }
                }
            }
        }
    }
    
    companion object {
        /**
         * These are the only product ids queried, and their order in the details response decides
         * the indexes that onActivityResult uses.
         */
        @JvmField
        var skuIds = arrayOf("points1", "points2", "points4")
        
        @JvmField
        val titlePattern = Regex("""[0-9]+""")
        
        // The number of points is the first number in the product title, -1 if there is none
        private fun parsePoints(skuDetails: SkuDetails): Int {
            // A missing title is read as an empty string, giving -1. "50 Points" gives 50, and
            // "1,000 points" gives 1, because the match stops at the comma.
            val text = skuDetails.b.optString("title")
            val match = titlePattern.find(text)
            return match?.let { Integer.parseInt(it.value) } ?: -1
        }
    }
}
