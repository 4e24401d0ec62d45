package com.misadex

import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import net.evraren.atom.ads.AdManager
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.utils.NativeHelper
import org.json.JSONObject

/**
 * The remote config: the ad config (first line of the decoded payload) and the server list (one
 * JSON object a line). The last good ad config is saved under "c".
 */
object AdConfigSync {

    /**
     * Failure carries the boot error that SubscriptionManager shows when no saved config can stand
     * in.
     */
    sealed class Result {
        object Success : Result()
        class Failure(val reason: InitErrorReason) : Result()
    }

    /**
     * The saved value is AdConfig.encode() output and is read back with AdConfig.parse.
     */
    private const val SAVED_KEY = "c"

    private val state = MutableStateFlow<AdConfig?>(null)
    val configFlow: StateFlow<AdConfig?> = state

    /** The loaded ad config, defaults until one is loaded. */
    val config: AdConfig
        /**
         * The JvmName keeps this getter from clashing on the JVM with getConfig() below.
         */
        @JvmName("currentConfig") get() = state.value ?: AdConfig()

    fun getConfig(): AdConfig = config

    /** When the config was last fetched. */
    @Volatile
    internal var fetchedAt = 0L

    /** Called at app start: takes the saved config, if any, until a refresh brings a new one. */
    fun loadSaved() {
        // A saved config never counts as fresh, so the first refresh after start always fetches.
        fetchedAt = 0L
        apply(DataStore.configurationStore.getString(SAVED_KEY, null)?.let { AdConfig.parse(it) })
    }

    fun hasSaved(): Boolean = DataStore.configurationStore.getString(SAVED_KEY, null) != null

    fun isExpired(maxAgeMillis: Long): Boolean = System.currentTimeMillis() - fetchedAt >= maxAgeMillis

    /**
     * A null config sets the ad app id to "", which leaves AdManager not ready.
     */
    private fun apply(config: AdConfig?) {
        state.value = config
        AdManager.onAdAppId(config?.adAppId.orEmpty())
    }

    /** Fetches the config when it is older than maxAgeMillis (always with the default 0). */
    suspend fun refresh(maxAgeMillis: Long = 0L): Result {
        // With maxAgeMillis 0 this never returns early, since now minus fetchedAt is always at
        // least 0.
        if (!isExpired(maxAgeMillis)) return Result.Success
        return try {
            val text = NativeHelper.foo3(LatencyProbe.fetchWithRetry(), 1)
            // Both parts are parsed before anything is written, so a bad line leaves the stored
            // servers and saved config unchanged.
            val config = parseConfig(text) ?: error("Invalid config payload")
            val servers = parseServers(text)
            // Servers are replaced before the config is saved; if either write throws, fetchedAt
            // and the live config keep their old values.
            withContext(Dispatchers.IO) {
                replaceServers(servers)
                DataStore.configurationStore.putString(SAVED_KEY, config.encode())
            }
            fetchedAt = System.currentTimeMillis()
            apply(config)
            Result.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn("Config refresh failed: $e")
            Result.Failure(reasonOf(e))
        }
    }

    /**
     * Any other exception maps to UNKNOWN, including the "Invalid config payload" error and JSON
     * errors from a server line.
     */
    private fun reasonOf(e: Exception) = when (e) {
        is ConnectionFailedException -> InitErrorReason.NETWORK
        is ServerErrorException -> InitErrorReason.SERVER
        is ClientErrorException -> InitErrorReason.CLIENT
        is SocketTimeoutException -> InitErrorReason.TIMEOUT
        else -> InitErrorReason.UNKNOWN
    }

    /**
     * Blank lines are dropped, so null or empty text gives no config and no servers.
     */
    private fun lines(text: String?) = text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** The ad config: the decoded payload's first line. */
    fun parseConfig(text: String?): AdConfig? = lines(text).firstOrNull()?.let { AdConfig.parse(it) }

    /** The servers: each further line of the decoded payload. */
    fun parseServers(text: String?): List<ProxyEntity> = lines(text).drop(1).map { parseServer(it) }

    /**
     * "link" and "id" are required and throw when missing; the other fields default, with load -1
     * when absent.
     */
    private fun parseServer(line: String): ProxyEntity {
        val json = JSONObject(line)
        val link = json.getString("link")
        return ProxyEntity(
            type = ProxyEntity.TYPE_HTTP,
            name = parseHttpProxy(link).name.orEmpty(),
            country = json.optString("country"),
            premiumLevel = json.optInt("level"),
            serverCode = json.optString("code"),
            serverId = json.getLong("id"),
            load = json.optInt("load", -1),
            status = json.optInt("status"),
            link = link,
        )
    }

    /** Replaces the selected group's servers; rows of servers still listed keep their id. */
    private fun replaceServers(servers: List<ProxyEntity>) {
        val dao = SagerDatabase.proxyDao
        val group = DataStore.selectedGroup
        // Keyed by serverId; each match is removed as it is used, so what remains at the end is
        // stale.
        val existing = dao.getByGroup(group).associateBy { it.serverId }.toMutableMap()
        servers.forEachIndexed { index, server ->
            server.groupId = group
            // The list order becomes the display order, e.g. the third line gets userOrder 2.
            server.userOrder = index.toLong()
            // A serverId repeated in the list finds no match the second time and is inserted as a
            // new row.
            val kept = existing.remove(server.serverId)
            if (kept == null) {
                dao.insert(server)
            } else {
                server.id = kept.id
                // Test results carry over, so a refresh does not clear measured latencies.
                server.testStatus = kept.testStatus
                server.testLatency = kept.testLatency
                server.testMessage = kept.testMessage
                dao.update(server)
            }
        }
        // Rows in the group whose serverId is no longer listed are deleted.
        existing.values.forEach { dao.delete(it.id) }
    }
}
