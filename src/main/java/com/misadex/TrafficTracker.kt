package com.misadex

import libcore.BoxInstance
import net.evraren.atom.database.DataStore

class TrafficTracker(
    val statsSource: BoxInstance,
    val entries: List<TrafficEntry>
) {
    suspend fun collectTraffic() {
        var tx = 0L
        var rx = 0L

        // Entries sharing a name are queried once; later ones take over the first result.
        val merged = mutableMapOf<String, TrafficEntry>()

        for (entry in entries) {
            // Bypassed entries are never queried or merged, so they add nothing to the totals.
            if (entry.isBypassed) continue

            val prev = merged[entry.name]
            if (prev == null) {
                val traffic = computeTraffic(entry)
                merged[entry.name] = traffic
                // Entries named "bypass" are still queried and merged but kept out of the stored
                // totals.
                if (entry.name != "bypass") {
                    tx += traffic.uplinkBytes
                    rx += traffic.downlinkBytes
                }
            } else {
                entry.downlinkBytes += prev.downlinkBytes
                entry.uplinkBytes += prev.uplinkBytes

                entry.downlinkSpeed = prev.downlinkSpeed
                entry.uplinkSpeed = prev.uplinkSpeed
            }
        }

        // Stored totals are only written when some traffic was counted.
        if (tx > 0 || rx > 0) {
            DataStore.trafficUplink += tx
            DataStore.trafficDownlink += rx
        }
    }

    // Queries the entry's uplink/downlink traffic and updates its totals and per-second speeds.
    fun computeTraffic(entry: TrafficEntry): TrafficEntry {
        val now = System.currentTimeMillis()
        // Elapsed milliseconds; the timestamp moves forward even when no query follows.
        val elapsedMs = now - entry.lastTimestamp
        entry.lastTimestamp = now

        // A zero or negative interval would divide by zero or give negative speeds, so speeds are
        // zeroed, stats left unqueried and no counts returned.
        if (elapsedMs <= 0) {
            entry.downlinkSpeed = 0
            entry.uplinkSpeed = 0
            return TrafficEntry(name = entry.name)
        }

        val tx = statsSource.queryStats(entry.name, "uplink")
        val rx = statsSource.queryStats(entry.name, "downlink")

        entry.downlinkBytes += rx
        entry.uplinkBytes += tx

        // Bytes per second: 5000 bytes over 2500 ms gives 5000 * 1000 / 2500 = 2000.
        entry.downlinkSpeed = rx * 1000 / elapsedMs
        entry.uplinkSpeed = tx * 1000 / elapsedMs

        // The returned entry holds only this query's counts, not the running totals.
        return TrafficEntry(
            name = entry.name,
            uplinkBytes = tx,
            downlinkBytes = rx,
            uplinkSpeed = entry.uplinkSpeed,
            downlinkSpeed = entry.downlinkSpeed
        )
    }

    class TrafficEntry(
        var name: String,
        var uplinkBytes: Long = 0,
        var downlinkBytes: Long = 0,
        val uplinkBase: Long = 0,
        val downlinkBase: Long = 0,
        var uplinkSpeed: Long = 0,
        var downlinkSpeed: Long = 0,
        var lastTimestamp: Long = 0,
        var isBypassed: Boolean = false,
    )
}
