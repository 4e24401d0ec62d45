// Stand-in for the VPN core (libcore's BoxInstance, a native library that can't be had here). It
// starts and closes nothing; its traffic counters start at 0 and only a test changes them.
package libcore

import java.util.concurrent.ConcurrentHashMap

class BoxInstance {
    companion object {
        /** Bytes counted per "tag/direction" since the last query; only tests add to them. */
        val counters = ConcurrentHashMap<String, Long>()
    }

    var running = false
        private set

    fun start() {
        running = true
    }

    fun close() {
        running = false
    }

    /** The bytes of tag in direction ("uplink" or "downlink") since the last query; resets them. */
    fun queryStats(tag: String, direction: String): Long = counters.remove("$tag/$direction") ?: 0L
}
