package pellevan.saykit

import android.app.Activity
import pellevan.saykit.storage.AnalyticsStorage
import pellevan.saykit.storage.BillingManager
import pellevan.saykit.storage.SayKitDependencies
import pellevan.saykit.storage.ServiceContainer
import pellevan.saykit.stubs.PlatformStore

/** The SDK's start for the game's [activity]: the analytics storage and the purchase manager. */
internal class SayKit(activity: Activity, platformStore: PlatformStore = PlatformStore()) {
    val services = ServiceContainer(activity.applicationContext)
    val storage = AnalyticsStorage(services)
    val billing = BillingManager(SayKitDependencies(activity, storage, platformStore))

    suspend fun start() {
        services.starter.complete(Unit)
        storage.init()
    }
}
