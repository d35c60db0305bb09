// Stand-in for the in-app billing library (not served by any registry; billing is not rebuilt):
// it never reaches a store, so nothing is ever bought and no price is known. Only a test's own
// call to notifyPurchased reports a purchase.
package billing

import android.app.Activity
import android.content.Context
import android.util.Log

class BillingManager(
    context: Context,
    private val nonConsumableKeys: List<String>,
    consumableKeys: List<String>,
    subscriptionKeys: List<String>,
    licenseKey: String?,
    private val enableLogging: Boolean
) {
    private val listeners = ArrayList<BillingListener>()

    fun addListener(listener: BillingListener) {
        listeners.add(listener)
    }

    fun purchase(activity: Activity, sku: String) {
        if (enableLogging) Log.d("BillingManager", "no store here: $sku is not bought")
    }

    fun notifyPurchased(sku: String) {
        if (sku in nonConsumableKeys) listeners.forEach { it.onProductPurchased(PurchaseInfo(sku)) }
    }

    fun destroy() {
        listeners.clear()
    }
}
