// Stand-in for the platform store, whose billing library is not served here. It takes no payment:
// products are known by id alone, without prices; a purchase or a confirmation answers unpaid, and
// the player owns nothing.
package pellevan.saykit.stubs

import java.util.UUID
import pellevan.saykit.storage.BillingError
import pellevan.saykit.storage.BillingErrorCode
import pellevan.saykit.storage.BillingResponse
import pellevan.saykit.storage.BillingResult
import pellevan.saykit.storage.PaymentModes
import pellevan.saykit.storage.PendingPurchase
import pellevan.saykit.storage.Pricing
import pellevan.saykit.storage.Product
import pellevan.saykit.storage.ProductsResult
import pellevan.saykit.storage.PurchaseOptions
import pellevan.saykit.storage.PurchaseRecord
import pellevan.saykit.storage.PurchasesUpdate
import pellevan.saykit.storage.StoreProduct
import pellevan.shared.util.emptyString

open class PlatformStore {
    open fun handleNonConfirmedPurchases() = Unit

    open fun getNonConfirmedProducts() = ProductsResult(emptyList(), null)

    open fun onPurchasesUpdated(update: PurchasesUpdate) = Unit

    open fun fetchProducts(products: List<Product>) =
        BillingResult(products.map { StoreProduct(it.id, Pricing(emptyString, 0.0)) })

    open fun getConfirmedProducts() = ProductsResult(emptyList(), null)

    fun requestTransactionId(sayPay: Boolean): Result<String> = Result.success(UUID.randomUUID().toString())

    open fun purchase(product: Product, options: PurchaseOptions, paymentModes: PaymentModes) =
        BillingResult(BillingError(BillingErrorCode.BillingUnavailable, "The platform store takes no payment here"))

    open fun confirmPurchase(purchase: PurchaseRecord) =
        BillingResult(BillingError(BillingErrorCode.ItemNotOwned, "Nothing was bought"))

    open fun consumeProduct(purchase: PendingPurchase, response: BillingResponse) = Unit
}
