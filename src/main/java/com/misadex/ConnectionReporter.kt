package com.misadex

/** Reports a made connection (to the log). */
object ConnectionReporter {
    /**
     * A null type is logged as the text "null".
     */
    fun reportConnected(type: Int?) {
        Logger.d("Connection", "connected, profile type $type")
    }
}
