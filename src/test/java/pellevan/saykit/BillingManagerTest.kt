/*
 * Drives BillingManager through a SayKit whose platform store is PaidStore, checking for each call
 * what it answers, which store methods it reaches in which order, which dialog title appears and
 * which analytics events are stored. Flags start off, so most tests first call on. Dialogs are
 * seen by idling the main looper, and a purchase that waits on a dialog runs on another thread
 * while the test clicks a button. Event names are read newest first, so the last stored event
 * comes first in each list.
 */
package pellevan.saykit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.storage.*
import pellevan.saykit.stubs.PlatformStore

/** A platform store that takes the payment, among the tests alone; it records what reaches it. */
class PaidStore : PlatformStore() {
    /**
     * Synchronized because billing reaches the store from coroutine threads while the test thread
     * reads the list.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val record = PurchaseRecord("gem", "consumable", "1 EUR", 1.1, BillingProvider.Platform, "t1", "o1", "sig", "receipt")
    /**
     * A var so a test can swap in a failure code; the completed purchase matches record field for
     * field, which the purchase tests expect back as the answer.
     */
    var purchaseAnswer = BillingResult(
        CompletedPurchase(StoreProduct("gem", Pricing("1 EUR", 1.1)), PurchaseDetails(PurchaseStore.Platform, "t1", "o1", "sig", "receipt"))
    )

    override fun handleNonConfirmedPurchases() { calls += "handleNonConfirmed" }
    override fun getNonConfirmedProducts() = ProductsResult(listOf(record), null).also { calls += "nonConfirmed" }
    override fun onPurchasesUpdated(update: PurchasesUpdate) { calls += "updated" }
    /**
     * Keeps the parent's empty prices and adds only the record of the call.
     */
    override fun fetchProducts(products: List<Product>) = super.fetchProducts(products).also { calls += "fetch" }
    override fun getConfirmedProducts() = ProductsResult(listOf(record), null).also { calls += "confirmed" }
    override fun purchase(product: Product, options: PurchaseOptions, paymentModes: PaymentModes) = purchaseAnswer.also { calls += "purchase" }
    override fun confirmPurchase(purchase: PurchaseRecord) = BillingResult(purchase).also { calls += "confirm" }
    override fun consumeProduct(purchase: PendingPurchase, response: BillingResponse) { calls += "consume" }
}

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val store = PaidStore()
    private val sdk = SayKit(Robolectric.buildActivity(Activity::class.java).setup().get(), store)
    private val billing = sdk.billing
    private val gem = Product("gem", "consumable")
    private val auto = PurchaseOptions(BillingProvider.Auto)
    private val sayPay = PurchaseOptions(BillingProvider.SayPay)
    /**
     * getLatestAlertDialog keeps answering the last dialog shown, so the one already seen is kept
     * to tell a new one from it.
     */
    private var lastDialog: AlertDialog? = null

    /**
     * The first test expects the service off after start alone.
     */
    @Before
    fun start() = runBlocking { sdk.start() }

    @After
    fun close() = sdk.services.analyticsDatabase.value.close()

    /** A call that shows no dialog waiting for the player: it fails rather than hangs when one does. */
    private fun <T> call(block: suspend () -> T) = runBlocking { withTimeout(10.seconds) { block() } }

    /**
     * Turns the service on, SayPay as asked.
     */
    private fun on(sayPay: Boolean = true) = call { billing.updateFlags(true, sayPay) }

    /**
     * Up to 100 stored events, newest first, reduced to their event names.
     */
    private fun events() = call { sdk.storage.fetchEventsIndividually(100, emptyList()) }
        .map { JSONObject(it.body.decodeToString()).getString("event") }

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The title of the dialog shown since the last look, or null. */
    private fun newDialog(): String? {
        // Runs the runOnUiThread blocks posted to the main looper, so a requested dialog is shown
        // before looking.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== lastDialog } ?: return null
        lastDialog = dialog
        return shadowOf(dialog).title.toString()
    }

    /** A purchase that asks SayPay itself, its offer answered with [button]. */
    private fun purchaseAnsweringOffer(button: Int): BillingResult {
        // On another thread, because the purchase suspends until the offer's button is pressed
        // from this one.
        val answer = CoroutineScope(Dispatchers.Default).async { billing.purchase(gem, sayPay, PaymentModes()) }
        // Polls up to 500 times 10 ms, about five seconds, for the offer dialog.
        val title = (1..500).firstNotNullOfOrNull { newDialog() ?: run { Thread.sleep(10); null } }
        assertEquals(text(R.string.sk_payments_purchase_failed_with_offer_title), title)
        lastDialog!!.getButton(button).performClick()
        // Runs what the click posted before the answer is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        return call { answer.await() }
    }

    @Test
    fun `with the service off every call answers ServiceDisabled and touches no store`() {
        val answers = listOf(
            call { billing.fetchProducts(listOf(gem)).error() },
            call { billing.purchase(gem, auto, PaymentModes()).error() },
            call { billing.getConfirmedProducts().error },
            call { billing.getNonConfirmedProducts().error },
            call { billing.confirmPurchase(store.record).error() },
        )
        assertEquals(List(5) { BillingError(BillingErrorCode.ServiceDisabled, null) }, answers)
        assertEquals(emptyList<String>(), store.calls)
        on()
        // Turning the service on is enough for the same call to succeed.
        assertNull(call { billing.fetchProducts(listOf(gem)) }.error())
    }

    @Test
    fun `fetchProducts answers the store's products for the ids asked and reports them`() {
        on()
        val answer = call { billing.fetchProducts(listOf(gem, Product("coin", "consumable"))) }
        // The products keep the order asked; their prices are the parent store's empty ones.
        assertEquals(listOf("gem", "coin"), (answer.value as List<*>).map { (it as StoreProduct).id })
        assertEquals(listOf("sk_billing_products"), events())
    }

    @Test
    fun `purchase tries SayPay first, falls back to the platform store and answers the record`() {
        on()
        // Auto with SayPay on: SayPay declines, the platform store is fetched and then bought
        // from, and the answer is expected to equal record.
        assertEquals(store.record, call { billing.purchase(gem, auto, PaymentModes()) }.value)
        assertEquals(listOf("fetch", "purchase"), store.calls)
        assertEquals(text(R.string.sk_payments_purchase_success_title), newDialog())
        assertEquals(listOf("sk_billing_purchase"), events())
    }

    @Test
    fun `an explicit SayPay request with SayPay off answers ServiceDisabled with no store call`() {
        on(sayPay = false)
        // Explicit SayPay with SayPay off reaches no store: no fetch, a failure dialog, and the
        // error event stored first, the purchase event last.
        assertEquals(BillingErrorCode.ServiceDisabled, call { billing.purchase(gem, sayPay, PaymentModes()) }.error()?.code)
        assertEquals(emptyList<String>(), store.calls)
        assertEquals(text(R.string.sk_payments_purchase_failed_title), newDialog())
        assertEquals(listOf("sk_billing_purchase", "sk_billing_error"), events())
    }

    @Test
    fun `a failed SayPay purchase offers the platform store, where Positive buys`() {
        on()
        // Positive on the offer buys from the platform store; events read newest first show the
        // offer shown, its result and then the purchase.
        assertEquals(store.record, purchaseAnsweringOffer(DialogInterface.BUTTON_POSITIVE).value)
        assertEquals(listOf("fetch", "purchase"), store.calls)
        assertEquals(text(R.string.sk_payments_purchase_success_title), newDialog())
        assertEquals(listOf("sk_billing_purchase", "sk_billing_offer_result", "sk_billing_offer_shown"), events())
    }

    @Test
    fun `a declined offer answers the SayPay error and shows no later dialog`() {
        on()
        // Negative answers SayPay's own error; the store saw only the fetch, no purchase.
        assertEquals(BillingErrorCode.SayPayUnavailable, purchaseAnsweringOffer(DialogInterface.BUTTON_NEGATIVE).error()?.code)
        assertNull(newDialog())
        assertEquals(listOf("fetch"), store.calls)
    }

    @Test
    fun `with the popup off in the config a failed SayPay purchase shows only its error`() {
        on()
        // 0 turns the offer popup off through isEnabled; the offer would otherwise wait on a
        // button and hit the call's timeout.
        billing.config.runtime.saypay_fail_popup = 0
        assertEquals(BillingErrorCode.SayPayUnavailable, call { billing.purchase(gem, sayPay, PaymentModes()) }.error()?.code)
        assertEquals(text(R.string.sk_payments_purchase_failed_title), newDialog())
    }

    @Test
    fun `each failure shows the dialog for its code, none for UserCancelled and Redirect`() {
        on()
        // Each code's expected title, or null where no dialog may appear; VerificationInProgress
        // expects the verification-failed title.
        mapOf(
            BillingErrorCode.Interrupted to R.string.sk_payments_purchase_interrupted_title,
            BillingErrorCode.AlreadyBought to R.string.sk_payments_purchase_already_bought_title,
            BillingErrorCode.Deferred to R.string.sk_payments_purchase_pending_title,
            BillingErrorCode.VerificationInProgress to R.string.sk_payments_purchase_verification_failed_title,
            BillingErrorCode.BillingUnavailable to R.string.sk_payments_purchase_failed_title,
            BillingErrorCode.UserCancelled to null,
            BillingErrorCode.Redirect to null,
        ).forEach { (code, title) ->
            store.purchaseAnswer = BillingResult(BillingError(code, null))
            assertEquals(code, call { billing.purchase(gem, PurchaseOptions(BillingProvider.Platform), PaymentModes()) }.error()?.code)
            // The code's name labels the assertion, so a failure says which code showed the wrong
            // dialog.
            assertEquals(code.name, title?.let(::text), newDialog())
        }
    }

    @Test
    fun `confirmed and non-confirmed products come from the store and are reported`() {
        on()
        assertEquals(ProductsResult(listOf(store.record), null), call { billing.getConfirmedProducts() })
        assertEquals(ProductsResult(listOf(store.record), null), call { billing.getNonConfirmedProducts() })
        // Not a suspend call: its work reaches the store later, so the test polls up to about five
        // seconds for the third call.
        billing.onNonConfirmedPurchasesFound()
        repeat(500) { if (store.calls.size < 3) Thread.sleep(10) }
        assertEquals(listOf("confirmed", "nonConfirmed", "handleNonConfirmed"), store.calls)
        // Newest first: the non-confirmed report was stored after the confirmed one.
        assertEquals(listOf("sk_billing_non_confirmed", "sk_billing_confirmed"), events())
    }

    @Test
    fun `confirmation, consumption and purchase updates reach the store`() {
        on()
        assertEquals(BillingResult(store.record), call { billing.confirmPurchase(store.record) })
        val purchase = PendingPurchase("gem", "token")
        val response = BillingResponse(0, "OK")
        call { billing.consumeProduct(purchase, response) }
        call { billing.onPurchasesUpdated(PurchasesUpdate(response, listOf(purchase))) }
        // The store sees them in call order; only the confirmation stores an event.
        assertEquals(listOf("confirm", "consume", "updated"), store.calls)
        assertEquals(listOf("sk_billing_confirmation"), events())
    }
}
