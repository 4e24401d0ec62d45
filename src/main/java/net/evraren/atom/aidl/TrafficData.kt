package net.evraren.atom.aidl

/** Traffic of the running profile: bytes sent and received since the last update, and totals. */
data class TrafficData(
    val id: Long = 0L,
    val tx: Long = 0L,
    val rx: Long = 0L,
    val txTotal: Long = 0L,
    val rxTotal: Long = 0L,
)
