/*
 * Turns billing outcomes into analytics events: every method names one event and hands its fields
 * to report, which stores them as one JSON string through AnalyticsStorage.addEvent.
 */
package pellevan.saykit.storage

import org.json.JSONObject

/** The SDK's billing reports: each call records one analytics event in [storage]. */
class BillingAnalytics(private val storage: AnalyticsStorage) {
    suspend fun reportNonConfirmedProducts(method: String, products: ProductsResult) =
        report("sk_billing_non_confirmed", "method" to method, "products" to products)

    /**
     * Methods given a BillingResult store the string of its value, not of the wrapper.
     */
    suspend fun verifyProducts(products: BillingResult, method: String) =
        report("sk_billing_products", "method" to method, "products" to products.value)

    suspend fun reportConfirmedProducts(method: String, products: ProductsResult) =
        report("sk_billing_confirmed", "method" to method, "products" to products)

    suspend fun reportPurchase(method: String, result: BillingResult) =
        report("sk_billing_purchase", "method" to method, "result" to result.value)

    suspend fun trackError(error: BillingError, details: String, action: String) =
        report("sk_billing_error", "action" to action, "details" to details, "error" to error)

    suspend fun trackOfferShown(productId: String) =
        report("sk_billing_offer_shown", "product" to productId)

    suspend fun trackOfferResult(result: DialogResult, productId: String) =
        report("sk_billing_offer_result", "product" to productId, "result" to result)

    suspend fun reportConfirmation(result: BillingResult, method: String) =
        report("sk_billing_confirmation", "method" to method, "result" to result.value)

    /**
     * Each value is stored as its toString, so a null becomes the text null and a data class its
     * printed form; event comes first in the map and no caller passes that key again.
     */
    private suspend fun report(event: String, vararg values: Pair<String, Any?>) =
        storage.addEvent(JSONObject(mapOf("event" to event) + values.map { (key, value) -> key to value.toString() }).toString())
}
