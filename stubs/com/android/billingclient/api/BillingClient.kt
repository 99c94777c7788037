// Stand-in for Google Play Billing: a store that answers unpaid; a purchase goes through only after a test's own BillingClient.makePurchasable(sku).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(r: () -> Unit) = Handler(Looper.getMainLooper()).post(r)

private val ok = BillingResult(BillingClient.BillingResponseCode.OK)

class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseState: Int, val purchaseToken: String = "token-$sku", var isAcknowledged: Boolean = false) {
    object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
    class PurchasesResult(val purchasesList: List<Purchase>)
}

class SkuDetails(val sku: String)

// Each builder below is also the params object it builds.
class SkuDetailsParams {
    internal var skus: List<String> = emptyList()
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(type: String) = this
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    internal var sku = ""
    fun setSkuDetails(skuDetails: SkuDetails) = apply { sku = skuDetails.sku }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class AcknowledgePurchaseParams {
    internal var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

// Answers come on the main thread; the store's purchases are process-wide, as a recreated activity builds a new client.
class BillingClient private constructor() {
    private var listener: PurchasesUpdatedListener? = null
    var isReady = false
        private set

    fun enablePendingPurchases() = this
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun build() = this

    /**
     * Ready at once and always OK, unlike Play Billing, which connects to the Play service
     * asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        post { listener.onBillingSetupFinished(ok) }
    }

    fun endConnection() { isReady = false }

    /**
     * skuType is ignored and purchases come from the process-wide list, unlike Play Billing, which
     * reads the user's account.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(held.toList())

    /**
     * Details are made for every SKU asked for, unlike Play Billing, which returns only SKUs that
     * exist.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        post { listener.onSkuDetailsResponse(ok, params.skus.map { SkuDetails(it) }) }

    /**
     * No purchase screen opens and no BillingResult is returned, unlike Play Billing's
     * launchBillingFlow.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        val bought = if (purchasable.remove(params.sku)) Purchase(params.sku, Purchase.PurchaseState.PURCHASED).also { held += it } else null
        post {
            if (bought == null) listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener?.onPurchasesUpdated(ok, mutableListOf(bought))
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        held.filter { it.purchaseToken == params.token }.forEach { it.isAcknowledged = true }
        post { listener.onAcknowledgePurchaseResponse(ok) }
    }

    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }
    object SkuType { const val INAPP = "inapp" }

    companion object {
        private val held = mutableListOf<Purchase>()
        private val purchasable = mutableSetOf<String>()
        fun newBuilder(context: Context) = BillingClient()
        // Test-only: lets the next billing flow for this SKU buy it.
        fun makePurchasable(sku: String) { purchasable += sku }
        // Test-only: empties the store.
        fun reset() { held.clear(); purchasable.clear() }
    }
}
