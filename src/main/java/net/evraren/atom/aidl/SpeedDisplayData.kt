package net.evraren.atom.aidl

/** Upload and download speed in bytes per second. */
data class SpeedDisplayData(val txRate: Long = 0L, val rxRate: Long = 0L)
