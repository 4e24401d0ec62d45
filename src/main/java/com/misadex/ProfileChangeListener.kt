package com.misadex

import net.evraren.atom.aidl.TrafficData
import net.evraren.atom.database.ProfileListener
import net.evraren.atom.ui.MainActivity

/** Hands profile updates to MainActivity's dashboard. */
class ProfileChangeListener(private val activity: MainActivity) : ProfileListener {
    /**
     * The whole dashboard is refreshed whatever profileId and noTraffic are.
     */
    override fun onUpdated(profileId: Long, noTraffic: Boolean) {
        activity.refreshDashboard()
    }

    /** The dashboard shows no traffic. */
    override fun onTraffic(data: TrafficData) {}
}
