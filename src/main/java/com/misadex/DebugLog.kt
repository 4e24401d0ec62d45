package com.misadex

import android.util.Log

/** Debug logging of the ad views. */
object DebugLog {
    /**
     * All ad view logs share this tag, so one filter shows them.
     */
    private const val TAG = "Ads"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
