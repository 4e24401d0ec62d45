package unnamed

import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.misadex.AdConfigSync
import com.misadex.FlagResolver
import com.misadex.LatencyProbe
import com.misadex.ProxyAccess
import com.misadex.ServerSelectionDialog
import com.misadex.ServiceState
import com.misadex.runIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import net.evraren.atom.SagerNet
import net.evraren.atom.ads.AdManager
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.ui.MainActivity

// The other version's names (ui/HomeFragment.kt, ui/ServerSelectionBottomSheet.kt), joined to the
// classes of this version that do the same.

typealias Settings = DataStore
typealias VpnState = ServiceState
typealias ServerProfile = ProxyEntity
typealias CancellableJob = Job
typealias ImageMap = FlagResolver
typealias BannerNodeType = AdManager.AdPosition

val ServiceState.isConnected: Boolean get() = connected
val ServiceState.isBusy: Boolean get() = canStop

// Settings under the other version's member names.
val DataStore.vpnState: ServiceState get() = serviceState
val DataStore.prefs get() = configurationStore
val DataStore.configStore get() = configurationStore
val DataStore.selectedCountryCode: String? get() = selectedCountry
val DataStore.appConfig: AdConfig get() = AdConfigSync.config
fun DataStore.adConfig(): AdConfig = AdConfigSync.config
/**
 * This reads and writes the time AdConfigSync keeps, not a stored preference.
 */
var DataStore.lastConfigFetchTime: Long
    get() = AdConfigSync.fetchedAt
    set(value) {
        AdConfigSync.fetchedAt = value
    }
/**
 * This is an alias of lastConfigFetchTime.
 */
var DataStore.lastFetchTime by DataStore::lastConfigFetchTime
/**
 * Each call returns a new, larger id. The first one in a process is 1.
 */
fun DataStore.nextPingSessionId(): Long = PingerRunner.nextSession()

/** Smart mode is on while a chain exists. */
fun DataStore.isSmartProxyEnabled(): Boolean = SagerDatabase.proxyDao.getChainByType().isNotEmpty()

val AdConfig.notice: String get() = message
val AdConfig.nodeListBannerId: String get() = bannerNodeListAdId

object AppContextHolder {
    fun get(): Context = SagerNet.application
}

object AppFlags {
    /** This version always has the VPN button. */
    const val isVpnEnabled = true
}

/**
 * Both go through fetchWithRetry with its default retries.
 */
suspend fun fetchRemoteConfig(): String = LatencyProbe.fetchWithRetry()

object ServerListFetcher {
    suspend fun fetch(): String = LatencyProbe.fetchWithRetry()
}

object CoroutineLauncher {
    fun runInBackground(block: suspend CoroutineScope.() -> Unit): Job = runIO(block)
}

/** A coroutine scope kept for a screen's work. */
class ScopeHolder(val scope: CoroutineScope)

object VpnController {
    /**
     * Throws ClassCastException when the activity is not MainActivity.
     */
    fun toggle(activity: FragmentActivity) = (activity as MainActivity).toggleService()
}

/** Shows the server list. */
class Navigator {
    companion object {
        private val instance = Navigator()
        fun getInstance() = instance
    }

    /**
     * The tag lets the fragment manager find the sheet once it is shown.
     */
    fun show(activity: FragmentActivity) =
        ServerSelectionDialog().show(activity.supportFragmentManager, "server_selection")
}

/** Starts what runs once the config is in: the ad SDK with the config's app id. */
class Services {
    companion object {
        private val instance = Services()
        fun getInstance() = instance
    }

    /**
     * The app id is read at call time, so the result depends on the config loaded by then.
     */
    fun start() = AdManager.onAdAppId(AdConfigSync.config.adAppId)
}

/** Sizes the server sheet as ServerSelectionDialog does. */
@Suppress("FunctionName")
fun OnShowListenerFactory(fragment: androidx.fragment.app.Fragment) =
    DialogInterface.OnShowListener { ServerSelectionDialog.configureBottomSheet(it) }

object StringUtils {
    /**
     * Null reads as empty, and splitting empty text gives one empty element.
     */
    fun split(text: String?, separator: String): List<String> = text.orEmpty().split(separator)
    /**
     * Strips the given characters from both ends only, never from the middle.
     */
    fun strip(text: String?, chars: String): String = text.orEmpty().trim { it in chars }
}

/** The payload's parts, as AdConfigSync reads them. */
object LinkParser {
    class Plugin(val name: String)

    fun parse(text: String?): AdConfig? = AdConfigSync.parseConfig(text)

    /** No plugins are installed. */
    fun findPlugin(pluginId: String): Plugin? = null
    fun isUnlocked(): Boolean = ProxyAccess.isUnlocked
}

object ConfigParser {
    /**
     * The lines are joined with newlines so that this parses exactly like parseProxies.
     */
    fun parseServers(lines: List<String>, subscription: String): List<ProxyEntity> =
        AdConfigSync.parseServers(lines.joinToString("\n"))

    fun parseProxies(text: String, subscription: String): List<ProxyEntity> = AdConfigSync.parseServers(text)
}
