/*
 * Runs in-app purchases through either the platform store or SayPay and shows the user the
 * outcome. Calls that read or change purchase state (listing confirmed or non-confirmed products,
 * purchase updates, confirmation, consumption) hold one shared mutex. Fetching products and
 * purchasing do not take that lock. purchase chains makePurchase, which picks a provider and may
 * fall back to the platform store, into handlePurchaseResult, which may offer a platform retry and
 * picks a dialog. updateFlags must run first, because every gated call returns ServiceDisabled
 * while serviceEnabled is still false.
 */
package pellevan.saykit.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.emptyString

/**
 * The BillingDependencies members are forwarded to the dependencies object passed in, so the
 * collaborators used below come from it.
 */
internal class BillingManager(
    dependencies: SayKitDependencies,
) : BillingService, BillingDependencies by dependencies {

    /**
     * Starts false, so every gated call returns ServiceDisabled until updateFlags turns it on.
     */
    var serviceEnabled = false
    var connected = false
    var purchasing = false
    /**
     * Decides whether makePurchase tries SayPay first, and whether an explicit SayPay request is
     * rejected at once.
     */
    var sayPayEnabled = false
    var onDispose: () -> Unit = {}
    /**
     * Serializes the state-changing store calls so that two of them never overlap; fetchProducts
     * and purchase run outside it.
     */
    val purchaseMutex = Mutex()
    val readyState = MutableStateFlow(false)

    /**
     * Both flags are written together on the worker context.
     */
    suspend fun updateFlags(serviceEnabled: Boolean, sayPayEnabled: Boolean) {
        withContext(coroutineContexts.workerContext) {
            this@BillingManager.serviceEnabled = serviceEnabled
            this@BillingManager.sayPayEnabled = sayPayEnabled
        }
    }

    /**
     * Fire-and-forget: it returns before the handling runs and does not take purchaseMutex.
     */
    fun onNonConfirmedPurchasesFound() {
        logger.logDebug("BillingManager", "onNonConfirmedPurchasesFound", null)
        scope.launch(coroutineContexts.backgroundDispatcher) {
            platformBilling.handleNonConfirmedPurchases()
        }
    }

    /**
     * The disabled check happens before the lock is taken, so a disabled service never waits on a
     * running purchase operation.
     */
    suspend fun getNonConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(BillingErrorCode.ServiceDisabled, null))
        }
        val method = "getNonConfirmedProducts"
        return purchaseMutex.withLock {
            val products = withContext(coroutineContexts.workerContext) {
                platformBilling.getNonConfirmedProducts()
            }
            withContext(coroutineContexts.workerContext) {
                analytics.reportNonConfirmedProducts(method, products)
            }
            products
        }
    }

    /**
     * Unlike the getters, this has no serviceEnabled check and runs the update even when the
     * service is disabled.
     */
    suspend fun onPurchasesUpdated(update: PurchasesUpdate) {
        purchaseMutex.withLock {
            withContext(coroutineContexts.workerContext) {
                platformBilling.onPurchasesUpdated(update)
            }
        }
    }

    /**
     * The fetched result goes to analytics.verifyProducts and is then returned unchanged.
     */
    suspend fun fetchProducts(products: List<Product>): BillingResult {
        if (!serviceEnabled) {
            return BillingResult(BillingError(BillingErrorCode.ServiceDisabled, null))
        }
        val method = "fetchProducts"
        val productsResult = withContext(coroutineContexts.workerContext) {
            platformBilling.fetchProducts(products)
        }
        withContext(coroutineContexts.workerContext) {
            analytics.verifyProducts(productsResult, method)
        }
        return productsResult
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(BillingErrorCode.ServiceDisabled, null))
        }
        val method = "getConfirmedProducts"
        return purchaseMutex.withLock {
            val products = withContext(coroutineContexts.workerContext) {
                platformBilling.getConfirmedProducts()
            }
            withContext(coroutineContexts.workerContext) {
                analytics.reportConfirmedProducts(method, products)
            }
            products
        }
    }

    /**
     * makePurchase and handlePurchaseResult, including any dialogs they show, run in one
     * worker-context block. Analytics sees only the final mapped result.
     */
    suspend fun purchase(
        product: Product,
        options: PurchaseOptions,
        paymentModes: PaymentModes,
    ): BillingResult {
        if (!serviceEnabled) {
            return BillingResult(BillingError(BillingErrorCode.ServiceDisabled, null))
        }
        val method = "purchase"
        val purchaseResult = withContext(coroutineContexts.workerContext) {
            handlePurchaseResult(
                product,
                makePurchase(product, options, paymentModes),
                options,
                paymentModes,
            )
        }
        withContext(coroutineContexts.workerContext) {
            analytics.reportPurchase(method, purchaseResult)
        }
        return purchaseResult
    }

    /**
     * Example: with sayPayEnabled true and Platform requested, SayPay is tried without the
     * explicit flag. A Redirect error then falls through to the platform store, while a success or
     * a UserCancelled error is returned as a SayPay attempt.
     */
    suspend fun makePurchase(
        product: Product,
        options: PurchaseOptions,
        paymentModes: PaymentModes,
    ): PurchaseAttempt {
        val method = "makePurchase"
        val action = "purchase"
        // An explicit SayPay request while SayPay is off fails here, so neither store is
        // contacted.
        if (!sayPayEnabled && options.provider == BillingProvider.SayPay) {
            val error = BillingError(BillingErrorCode.ServiceDisabled, null)
            logger.logWarning("BillingManager", "makePurchase", "SayPay is disabled")
            analytics.trackError(error, "SayPay is disabled", "purchase")
            return PurchaseAttempt(error)
        }

        var provider = BillingProvider.Platform
        // The SayPay path runs for any requested provider other than Platform, but only while
        // sayPayEnabled is true.
        val sayPayResult: BillingResult? = if (sayPayEnabled && options.provider != provider) {
            // A failed transaction-id request does not abort the purchase; it continues with
            // emptyString.
            val transactionId = platformBilling.requestTransactionId(true).getOrNull()
                ?: emptyString
            val fetchedValue = platformBilling.fetchProducts(listOf(product)).value
            if (fetchedValue is BillingError) {
                return PurchaseAttempt(fetchedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val sayPayProduct = (fetchedValue as Iterable<StoreProduct>).firstOrNull { it.id == product.id }
            if (sayPayProduct == null) {
                val error = BillingError("Failed to find product")
                logger.logDebug("BillingManager", method, "Failed to find product " + product.id)
                analytics.trackError(error, "fetchProducts", action)
                return PurchaseAttempt(error)
            }
            provider = BillingProvider.SayPay
            // The third argument is true only when the caller asked for SayPay explicitly.
            sayPayBilling.purchase(
                sayPayProduct,
                transactionId,
                options.provider == provider,
                paymentModes,
            )
        } else null

        if (options.provider == BillingProvider.SayPay) {
            // The non-null assertion holds: an explicit SayPay request reaches this line only with
            // sayPayEnabled true, so the SayPay branch above either returned early or produced a
            // result.
            return PurchaseAttempt(sayPayResult!!, provider)
        }
        // Fall back to the platform store only when SayPay could not take the purchase
        if (sayPayResult != null &&
            sayPayResult.error()?.code != BillingErrorCode.Redirect &&
            sayPayResult.error()?.code != BillingErrorCode.ProductNotSupported &&
            sayPayResult.error()?.code != BillingErrorCode.ServiceDisabled &&
            sayPayResult.error()?.code != BillingErrorCode.SayPayUnavailable
        ) {
            // A success has no error code, so it passes every check and is returned here together
            // with any error outside the four fallback codes.
            return PurchaseAttempt(sayPayResult, provider)
        }
        provider = BillingProvider.Platform
        // This is reached when SayPay was skipped, or when it failed with Redirect,
        // ProductNotSupported, ServiceDisabled or SayPayUnavailable.
        val platformResult = platformBilling.purchase(product, options, paymentModes)
        return PurchaseAttempt(platformResult, provider)
    }

    suspend fun handlePurchaseResult(
        product: Product,
        purchaseResult: PurchaseAttempt,
        options: PurchaseOptions,
        paymentModes: PaymentModes,
    ): BillingResult {
        // retryResult replaces the first attempt if the user accepts the offer. offerDeclined
        // suppresses the final dialog.
        var retryResult: PurchaseAttempt? = null
        var offerDeclined = false
        // The retry offer applies only to failed SayPay attempts, and only when the
        // saypay_fail_popup config switch is enabled.
        if (purchaseResult.result.value is BillingError &&
            purchaseResult.provider == BillingProvider.SayPay &&
            isEnabled(config.runtime.saypay_fail_popup)
        ) {
            val error = purchaseResult.result.error()
            if (error != null) {
                // No offer is shown for these error codes
                if (error.code != BillingErrorCode.UserCancelled &&
                    error.code != BillingErrorCode.AlreadyBought &&
                    error.code != BillingErrorCode.Pending
                ) {
                    analytics.trackOfferShown(product.id)
                    val acceptedOffer = dialogs.showDialog(
                        R.string.sk_payments_purchase_failed_with_offer_title,
                        R.string.sk_payments_purchase_failed_with_offer_message_gp,
                        R.string.sk_payments_purchase_failed_with_offer_positive,
                        R.string.sk_payments_purchase_failed_with_offer_negative,
                    )
                    analytics.trackOfferResult(acceptedOffer, product.id)
                    if (acceptedOffer == DialogResult.Positive) {
                        // Because the copied options name Platform, the retry skips the SayPay
                        // branch of makePurchase and goes straight to platformBilling.purchase.
                        retryResult = makePurchase(
                            product,
                            options.copy(provider = BillingProvider.Platform),
                            paymentModes,
                        )
                    } else {
                        offerDeclined = true
                    }
                }
            }
        }

        // When a retry happened, its outcome wins over the original attempt.
        val state = (retryResult ?: purchaseResult).result.value
        val mapped = if (state !is BillingError) {
            // Assumes any non-error value is a CompletedPurchase; it is turned into a
            // PurchaseRecord via mapPurchase.
            BillingResult(mapPurchase(product, state as CompletedPurchase))
        } else {
            BillingResult(state)
        }

        // A user who declined the offer has already seen a failure dialog, so no second message is
        // shown.
        if (!offerDeclined) {
            if (mapped.value !is BillingError) {
                dialogs.showMessage(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action,
                )
            } else {
                val titleRes: Int
                val messageRes: Int
                val actionRes: Int
                // Picks the dialog text from the error code; codes not listed fall to the generic
                // failure text.
                when (mapped.error()?.code) {
                    // Cancelled and redirected purchases return at once with no dialog at all.
                    BillingErrorCode.UserCancelled,
                    BillingErrorCode.Redirect -> return mapped

                    BillingErrorCode.Interrupted -> {
                        titleRes = R.string.sk_payments_purchase_interrupted_title
                        messageRes = R.string.sk_payments_purchase_interrupted_message
                        actionRes = R.string.sk_payments_purchase_failed_action
                    }

                    BillingErrorCode.AlreadyBought -> {
                        titleRes = R.string.sk_payments_purchase_already_bought_title
                        messageRes = R.string.sk_payments_purchase_already_bought_message
                        actionRes = R.string.sk_payments_purchase_failed_action
                    }

                    BillingErrorCode.Pending,
                    BillingErrorCode.Deferred -> {
                        titleRes = R.string.sk_payments_purchase_pending_title
                        messageRes = R.string.sk_payments_purchase_pending_message
                        actionRes = R.string.sk_payments_purchase_pending_action
                    }

                    BillingErrorCode.VerificationInProgress,
                    BillingErrorCode.VerificationFailed -> {
                        titleRes = R.string.sk_payments_purchase_verification_failed_title
                        messageRes = R.string.sk_payments_purchase_verification_failed_message
                        actionRes = R.string.sk_payments_purchase_pending_action
                    }

                    else -> {
                        titleRes = R.string.sk_payments_purchase_failed_title
                        messageRes = R.string.sk_payments_purchase_failed_message
                        actionRes = R.string.sk_payments_purchase_failed_action
                    }
                }
                // This is the three-argument showDialog overload, unlike the four-argument offer
                // dialog above; its return value is ignored.
                dialogs.showDialog(titleRes, messageRes, actionRes)
            }
        }
        return mapped
    }

    /**
     * The confirmation result is reported to analytics inside the lock and then returned unchanged
     * through also.
     */
    suspend fun confirmPurchase(purchase: PurchaseRecord): BillingResult {
        if (!serviceEnabled) {
            return BillingResult(BillingError(BillingErrorCode.ServiceDisabled, null))
        }
        val method = "confirmPurchase"
        return purchaseMutex.withLock {
            withContext(coroutineContexts.workerContext) {
                platformBilling.confirmPurchase(purchase).also { result ->
                    analytics.reportConfirmation(result, method)
                }
            }
        }
    }

    suspend fun consumeProduct(
        purchase: PendingPurchase,
        billingResult: BillingResponse,
    ) {
        // Like onPurchasesUpdated, this does not check serviceEnabled; it only serializes the
        // consume call through the mutex.
        purchaseMutex.withLock {
            withContext(coroutineContexts.workerContext) {
                platformBilling.consumeProduct(purchase, billingResult)
            }
        }
    }

    /**
     * The price quote and its USD quote come from the completed purchase, while the type comes
     * from the requested product.
     */
    fun mapPurchase(product: Product, result: CompletedPurchase): PurchaseRecord {
        val purchase = result.product
        val productInfo = result.details
        return PurchaseRecord(
            purchase.id,
            product.type,
            purchase.pricing.quote,
            purchase.pricing.usdQuote,
            when (productInfo.store) {
                PurchaseStore.Platform -> BillingProvider.Platform
                PurchaseStore.SayPay -> BillingProvider.SayPay
                // Any store other than Platform or SayPay is recorded as a platform purchase.
                PurchaseStore.Other -> BillingProvider.Platform
            },
            productInfo.transactionId,
            productInfo.orderId,
            productInfo.signature,
            productInfo.receipt,
        )
    }
}
