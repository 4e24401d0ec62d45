/*
 * Thin wrappers over android.util.Log: d and e take the caller's tag, and warn always uses "Atom".
 */
package com.misadex

import android.util.Log

/** App logging through android.util.Log. */
object Logger {
    private const val TAG = "Atom"

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }
}
