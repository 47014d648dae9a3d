/*
 * Wires the pieces the purchase manager needs behind one interface, built per Activity; only the
 * platform store can be handed in, which lets tests pass their own.
 */
package pellevan.saykit.storage

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import pellevan.saykit.stubs.PlatformStore
import pellevan.saykit.stubs.SayPayService

interface BillingService

interface BillingDependencies {
    val coroutineContexts: CoroutineContexts
    val logger: Logger
    val scope: CoroutineScope
    val platformBilling: PlatformStore
    val sayPayBilling: SayPayService
    val analytics: BillingAnalytics
    val dialogs: Dialogs
    val config: Config
    fun isEnabled(value: Int): Boolean
}

/**
 * A flag that isEnabled reads as on for any value but 0; it is a var so the config can switch it
 * while running.
 */
class RuntimeConfig(var saypay_fail_popup: Int = 1)

class Config(val runtime: RuntimeConfig = RuntimeConfig())

/** The billing parts for the game's [activity]; reports go to the SDK's [storage]. */
class SayKitDependencies(
    activity: Activity,
    storage: AnalyticsStorage,
    override val platformBilling: PlatformStore = PlatformStore(),
) : BillingDependencies {
    override val coroutineContexts = CoroutineContexts()
    override val logger = Logger()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other jobs.
     */
    override val scope = CoroutineScope(SupervisorJob() + coroutineContexts.backgroundDispatcher)
    override val sayPayBilling = SayPayService()
    override val analytics = BillingAnalytics(storage)
    override val dialogs = Dialogs(activity)
    override val config = Config()
    override fun isEnabled(value: Int) = value != 0
}
