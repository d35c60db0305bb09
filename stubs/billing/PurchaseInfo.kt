// Stand-in for the in-app billing library (not served by any registry): a bought product.
package billing

class PurchaseInfo(val sku: String)
