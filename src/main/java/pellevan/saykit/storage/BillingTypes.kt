package pellevan.saykit.storage

data class BillingError(val code: BillingErrorCode, val message: String?) {
    constructor(message: String) : this(BillingErrorCode.Unknown, message)
}

enum class BillingErrorCode {
    ServiceDisabled,
    Redirect,
    UserCancelled,
    ProductNotSupported,
    SayPayUnavailable,
    Interrupted,
    Deferred,
    VerificationInProgress,
    VerificationFailed,
    BillingUnavailable,
    AlreadyBought,
    ItemNotOwned,
    Unknown,
    Pending,
}

/** A [BillingError] or the answer itself. */
data class BillingResult(val value: Any?) {
    fun error() = value as? BillingError
}

data class ProductsResult(val value: List<PurchaseRecord>?, val error: BillingError?)

/** Auto: SayPay first when it is enabled, else the platform store. */
enum class BillingProvider { Platform, SayPay, Auto }

data class PurchaseOptions(val provider: BillingProvider)

/** The payment modes SayPay may offer; empty for all. */
data class PaymentModes(val modes: List<String> = emptyList())

class PurchaseAttempt(val result: BillingResult, val provider: BillingProvider) {
    /** An attempt that ended before any store took the purchase. */
    constructor(error: BillingError) : this(BillingResult(error), BillingProvider.Platform)
}

data class Product(val id: String, val type: String)

data class Pricing(val quote: String, val usdQuote: Double)

data class StoreProduct(val id: String, val pricing: Pricing)

enum class PurchaseStore { Platform, SayPay, Other }

data class PurchaseDetails(
    val store: PurchaseStore,
    val transactionId: String,
    val orderId: String,
    val signature: String,
    val receipt: String,
)

data class CompletedPurchase(val product: StoreProduct, val details: PurchaseDetails)

data class PurchaseRecord(
    val productId: String,
    val type: String,
    val price: String,
    val usdPrice: Double,
    val provider: BillingProvider,
    val transactionId: String,
    val orderId: String,
    val signature: String,
    val receipt: String,
)

enum class DialogResult { Positive, Negative }

/** The platform store's own answer, purchase and purchase update, handed back to it. */
data class BillingResponse(val code: Int, val message: String)

data class PendingPurchase(val productId: String, val purchaseToken: String)

data class PurchasesUpdate(val response: BillingResponse, val purchases: List<PendingPurchase>)
