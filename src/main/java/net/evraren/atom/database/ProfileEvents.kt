/*
 * Holds at most one ProfileListener in a volatile field. ProfileNotifier forwards updates and
 * traffic to that listener and drops them silently when none is set. setListener(null) detaches
 * it.
 */
package net.evraren.atom.database

import net.evraren.atom.aidl.TrafficData

/** Receives profile updates; MainActivity sets one while it lives. */
interface ProfileListener {
    fun onUpdated(profileId: Long, noTraffic: Boolean)
    fun onTraffic(data: TrafficData)
}

object ProfileEvents {
    @Volatile
    internal var current: ProfileListener? = null

    fun setListener(listener: ProfileListener?) {
        current = listener
    }
}

object ProfileNotifier {
    fun postUpdate(profileId: Long, noTraffic: Boolean) {
        ProfileEvents.current?.onUpdated(profileId, noTraffic)
    }

    fun postTraffic(data: TrafficData) {
        ProfileEvents.current?.onTraffic(data)
    }
}
