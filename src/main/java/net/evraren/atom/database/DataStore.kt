/*
 * Gathers the app's settings behind one object. Each property reads and writes a key in the
 * "settings" SharedPreferences through configurationStore, so every write reaches its listeners.
 * The connection state is a volatile in-memory field instead. Several names are delegated aliases
 * of one property, so writing either name changes the same key, and the typealiases give the whole
 * object further names.
 */
package net.evraren.atom.database

import android.content.Context
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.ServiceState
import net.evraren.atom.SagerNet

/** The same settings store under the names the screens use. */
typealias AppPrefs = DataStore
typealias ProxySettings = DataStore
typealias SettingsStore = DataStore

/**
 * The app's settings: one SharedPreferences-backed store; the connection state lives in memory.
 */
object DataStore {

    val instance: DataStore get() = this

    /**
     * The supplier runs on each access, so SagerNet.application must be set before any setting is
     * read or written.
     */
    val configurationStore = ConfigurationStore { SagerNet.application.getSharedPreferences("settings", Context.MODE_PRIVATE) }

    private val store get() = configurationStore

    // ---- Connection state (in memory, Idle at start) ----
    @Volatile
    var serviceState = ServiceState.Idle

    /**
     * serviceState is not persisted, so each process starts at Idle until setStatus runs.
     */
    fun setStatus(status: ServiceState) {
        serviceState = status
    }

    fun connectionState(): ServiceState = serviceState

    /** "vpn" (the default) or "proxy": which service MainActivity binds. */
    val serviceType: String get() = store.getString("serviceMode", "vpn") ?: "vpn"

    // ---- Servers ----
    var selectedProxy: Long
        get() = store.getLong("selectedProxy", 0L)
        set(value) = store.putLong("selectedProxy", value)
    /**
     * A delegated property: reads and writes pass through to selectedProxy, so both names share
     * the "selectedProxy" key.
     */
    var selectedServerId by ::selectedProxy

    fun selectedServerId(): Long = selectedProxy

    var selectedCountry: String?
        get() = store.getString("selectedCountry", null)
        set(value) = store.putString("selectedCountry", value)

    fun selectedServerCountry(): String? = selectedCountry

    /** The group the remote config fills. */
    var selectedGroup: Long
        get() = store.getLong("selectedGroup", 1L)
        set(value) = store.putLong("selectedGroup", value)
    /**
     * Alias of selectedGroup, which reads 1 when the key was never written.
     */
    var selectedGroupId by ::selectedGroup

    var currentProfile: Long
        get() = store.getLong("currentProfile", 0L)
        set(value) = store.putLong("currentProfile", value)

    var lastServer: String?
        get() = store.getString("lastServer", null)
        set(value) = store.putString("lastServer", value)

    var trafficUplink: Long
        get() = store.getLong("trafficUplink", 0L)
        set(value) = store.putLong("trafficUplink", value)
    var trafficDownlink: Long
        get() = store.getLong("trafficDownlink", 0L)
        set(value) = store.putLong("trafficDownlink", value)

    // ---- Boost ----
    var boostEndTime: Long
        get() = store.getLong("boostEndTime", 0L)
        set(value) = store.putLong("boostEndTime", value)
    var boostExpireAt by ::boostEndTime

    var dailyCount: Int
        get() = store.getInt("dailyCount", 0)
        set(value) = store.putInt("dailyCount", value)
    var boostUsedCount by ::dailyCount

    var dayKey: Int
        get() = store.getInt("dayKey", 0)
        set(value) = store.putInt("dayKey", value)

    var lastRewardTime: Long
        get() = store.getLong("lastRewardTime", 0L)
        set(value) = store.putLong("lastRewardTime", value)

    /** 0: smart (chain) mode, 1: global mode. */
    var proxyMode: Int
        get() = store.getInt("proxyMode", 0)
        set(value) = store.putInt("proxyMode", value)

    // ---- Network ----
    fun getConfigUrl(): String =
        store.getString("configUrl", null) ?: SagerNet.application.getString(R.string.config_url)

    /**
     * A stored override wins; without one the value comes from the connection_test_url string
     * resource.
     */
    val connectionTestURL: String
        get() = store.getString("connectionTestURL", null)
            ?: SagerNet.application.getString(R.string.connection_test_url)

    /**
     * Five concurrent tests when no value is stored.
     */
    fun getTestConcurrency(): Int = store.getInt("connectionTestConcurrent", 5)
}
