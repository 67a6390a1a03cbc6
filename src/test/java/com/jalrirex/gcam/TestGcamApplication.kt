package com.jalrirex.gcam

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.facebook.appevents.AppEventsLogger
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.sources.local.JAProperties
import com.zendavia.jedy_core_sdk.data.sources.remote.RemoteConfig
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsManager
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What Android does around GcamApplication and Robolectric does not (Robolectric takes this class
 * for the manifest's by its name): each test is a new process, so the statics that a process
 * starts empty are emptied first (Robolectric keeps one class loader for all tests), the device
 * has a network that reaches the internet, the package manager knows the manifest's app icon, and
 * the manifest's content providers are installed before onCreate, as Android installs them.
 */
class TestGcamApplication : GcamApplication() {
    override fun onCreate() {
        newProcess()
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        shadowOf(packageManager).setApplicationIcon(packageName, getDrawable(applicationInfo.icon))
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        // No network here: the app events that Facebook's SDK queues are never sent.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY)
        super.onCreate()
    }

    private fun newProcess() {
        set(AppInitializer::class.java, null, "sInstance", null)
        val processOwner = ProcessLifecycleOwner.get()
        set(ProcessLifecycleOwner::class.java, processOwner, "registry", LifecycleRegistry(processOwner))
        set(ProcessLifecycleOwner::class.java, processOwner, "startedCounter", 0)
        set(ProcessLifecycleOwner::class.java, processOwner, "resumedCounter", 0)
        set(ProcessLifecycleOwner::class.java, processOwner, "pauseSent", true)
        set(ProcessLifecycleOwner::class.java, processOwner, "stopSent", true)
        set(Router::class.java, null, "INSTANCE", null)
        set(AnalyticsManager::class.java, null, "instance", null)
        set(ZendaViaSDK::class.java, ZendaViaSDK, "currentActivity", null)
        set(ZendaViaSDK::class.java, ZendaViaSDK, "currentFragment", null)
        ZendaViaSDK.adsHasBeenInitialized = false
        ZendaViaSDK.setDebugMode(false)
        set(RemoteConfig::class.java, null, "cachedInstance", null)
        set(JAProperties::class.java, null, "cachedInstance", null)
        (get(InAppPurchaseManager::class.java, InAppPurchaseManager, "scope") as CoroutineScope).coroutineContext.cancelChildren()
        for (flow in listOf("_purchaseStatus", "_skuDetails", "_skuOneTimeDetails", "_skuFullPriceDetails")) {
            @Suppress("UNCHECKED_CAST")
            (get(InAppPurchaseManager::class.java, InAppPurchaseManager, flow) as MutableStateFlow<Any>).value = Result.Initial
        }
    }

    private fun get(type: Class<*>, owner: Any?, field: String): Any? =
        type.getDeclaredField(field).apply { isAccessible = true }.get(owner)


    private fun set(type: Class<*>, owner: Any?, field: String, value: Any?) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }
}
