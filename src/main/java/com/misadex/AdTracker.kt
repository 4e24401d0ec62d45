/*
 * Turns ad events into info log lines of the form "event: position"; each named method is a
 * one-line wrapper around onEvent with a fixed label.
 */
package com.misadex

import android.util.Log
import net.evraren.atom.ads.AdManager.AdPosition

/** Logs what happens to the ads. */
object AdTracker {
    private const val TAG = "AdTracker"

    fun onEvent(event: String, position: AdPosition) {
        Log.i(TAG, "$event: $position")
    }

    fun onClicked(position: AdPosition) = onEvent("clicked", position)
    /**
     * onClick and trackClick both log "click", so their lines cannot be told apart.
     */
    fun onClick(position: AdPosition) = onEvent("click", position)
    fun onPlayStart(position: AdPosition) = onEvent("play start", position)
    fun onShow(position: AdPosition) = onEvent("show", position)
    fun onRewarded(position: AdPosition) = onEvent("rewarded", position)
    fun trackImpression(position: AdPosition) = onEvent("impression", position)
    fun trackClick(position: AdPosition) = onEvent("click", position)
}
