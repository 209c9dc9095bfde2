// Stands in for a store billing library (the in-app purchase of the ad-free version): this build
// has none. It answers every purchase with `state`, which stays UNPAID unless a test sets it.
package standin.billing

import android.app.Activity

object BillingStandIn {

    enum class PurchaseState { UNPAID, PENDING, PURCHASED }

    /**
     * The answer to every purchase. Only a test's own call may change it.
     */
    var state = PurchaseState.UNPAID

    /**
     * Delivers the purchase state of productId at once; no store screen opens.
     */
    fun launchPurchase(activity: Activity, productId: String, onResult: (PurchaseState) -> Unit) {
        onResult(state)
    }
}
