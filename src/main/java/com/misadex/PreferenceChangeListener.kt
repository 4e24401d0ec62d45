package com.misadex

import androidx.preference.PreferenceDataStore

/** Told of each write to the settings store. */
fun interface PreferenceChangeListener {
    /**
     * Being a fun interface, it can be given as a lambda.
     */
    fun onPreferenceChanged(store: PreferenceDataStore, key: String)
}
