package com.misadex

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evraren.atom.database.SettingsStore

/** Compares the device clock with the config server's (its HTTP Date header). */
object TimeSync {
    /** How far the device clock may be off before the app refuses to run. */
    const val TOLERANCE_MS = 10 * 60 * 1000L

    /** Server time less device time, once known. */
    @Volatile
    var serverOffsetMs: Long? = null
        /**
         * Only sync() writes it, and only when the answer had a Date header.
         */
        private set

    suspend fun sync() = withContext(Dispatchers.IO) {
        try {
            // HEAD fetches the headers of the config URL without its body.
            val connection = URL(SettingsStore.instance.getConfigUrl()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                HttpHelper.configure(connection)
                // The request is made here; a missing or unreadable header gives 0 and leaves the
                // offset as it was.
                val date = connection.getHeaderFieldDate("Date", 0L)
                if (date > 0L) serverOffsetMs = date - System.currentTimeMillis()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller carries on with the previous offset.
            Logger.warn("Time sync failed: $e")
        }
    }

    /**
     * Unknown offset counts as accurate; the tolerance is 600000 ms, so an offset of 11 minutes
     * fails.
     */
    fun isAccurate(): Boolean = abs(serverOffsetMs ?: 0L) <= TOLERANCE_MS
}

object TimeCheckPolicy {
    /** The clock is checked only once a server time is known. */
    fun isDateCheckEligible(): Boolean = TimeSync.serverOffsetMs != null
}
