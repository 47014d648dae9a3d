// Stand-in for the SayPay payment service, which can't be had here: it takes no payment and
// answers that SayPay is unavailable.
package pellevan.saykit.stubs

import pellevan.saykit.storage.BillingError
import pellevan.saykit.storage.BillingErrorCode
import pellevan.saykit.storage.BillingResult
import pellevan.saykit.storage.PaymentModes
import pellevan.saykit.storage.StoreProduct

class SayPayService {
    fun purchase(storeProduct: StoreProduct, transactionId: String, explicit: Boolean, paymentModes: PaymentModes) =
        BillingResult(BillingError(BillingErrorCode.SayPayUnavailable, "SayPay is not reachable here"))
}
