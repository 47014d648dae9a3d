/*
 * Shows one pass through the SDK: start, turn billing on, store two events and read them back,
 * fetch products, attempt a purchase, close the dialog it leaves, then print every stored event.
 * With the default PlatformStore and SayPayService no payment is taken, so the purchase ends in a
 * failure dialog.
 */
package pellevan.saykit

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.storage.BillingProvider
import pellevan.saykit.storage.PaymentModes
import pellevan.saykit.storage.Product
import pellevan.saykit.storage.PurchaseOptions

/**
 * The SDK as a game uses it, under Robolectric as the host: it prints what each call answers and
 * asserts nothing. Run it with
 * `mvn -B -ntp test -Dtest=SayKitExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class SayKitExample {
    @Test
    fun run() = runBlocking {
        val sdk = SayKit(Robolectric.buildActivity(Activity::class.java).setup().get())
        // start comes first, as the storage waits for it before its first write.
        sdk.start()
        sdk.billing.updateFlags(serviceEnabled = true, sayPayEnabled = true)

        sdk.storage.addEvent("""{"event":"level_start","level":1}""")
        sdk.storage.addEvent("""{"event":"level_end","level":1,"score":420}""")
        val events = sdk.storage.fetchEventsIndividually(10, emptyList())
        println("fetchEventsIndividually -> " + events.map { "${it.id}: ${it.body.decodeToString()}" })

        val gems = Product("gems_100", "consumable")
        // The default store prices every product at an empty quote and 0.0.
        println("fetchProducts -> " + sdk.billing.fetchProducts(listOf(gems, Product("no_ads", "non_consumable"))))
        // Both SayPay and the default PlatformStore decline.
        println("purchase -> " + sdk.billing.purchase(gems, PurchaseOptions(BillingProvider.Auto), PaymentModes()))

        // The player reads the failure dialog and closes it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("dialog -> ${shadowOf(dialog).title}: ${shadowOf(dialog).message}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        println("analytics events stored:")
        // Reversed so the oldest prints first.
        sdk.storage.fetchEventsIndividually(100, emptyList()).reversed().forEach {
            println("  ${it.id} at ${it.created}: ${it.body.decodeToString()}")
        }
        // No @After here, so the run closes the database itself.
        sdk.services.analyticsDatabase.value.close()
    }
}
