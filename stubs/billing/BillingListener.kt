// Stand-in for the in-app billing library (not served by any registry): its callbacks.
package billing

interface BillingListener {
    fun onProductPurchased(purchaseInfo: PurchaseInfo)

    fun onProductRestored(purchaseInfo: PurchaseInfo)

    fun onPricesUpdated(iapKeyPrices: Map<String, ProductPrice>)
}
