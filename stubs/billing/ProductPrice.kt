// Stand-in for the in-app billing library (not served by any registry): a product's price text.
package billing

class ProductPrice(val price: String)
