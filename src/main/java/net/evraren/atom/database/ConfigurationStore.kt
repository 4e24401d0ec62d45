/*
 * Wraps a SharedPreferences supplier as a PreferenceDataStore. Reads go straight to the
 * preferences. Each put goes through write, which applies the edit and then calls every registered
 * listener with the key. The supplier is called again on every read and write.
 */
package net.evraren.atom.database

import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import com.misadex.PreferenceChangeListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A PreferenceDataStore over SharedPreferences that tells its listeners of each write.
 */
class ConfigurationStore(private val preferences: () -> SharedPreferences) : PreferenceDataStore() {

    /**
     * Copy-on-write, so a listener may register or unregister while a write is iterating the set.
     */
    private val listeners = CopyOnWriteArraySet<PreferenceChangeListener>()

    fun registerChangeListener(listener: PreferenceChangeListener) {
        listeners.add(listener)
    }

    fun unregisterChangeListener(listener: PreferenceChangeListener) {
        listeners.remove(listener)
    }

    private fun write(key: String, edit: SharedPreferences.Editor.() -> Unit) {
        // apply() commits to disk asynchronously but changes the in-memory values at once, so a
        // listener that reads the key sees the new value.
        preferences().edit().apply(edit).apply()
        listeners.forEach { it.onPreferenceChanged(this, key) }
    }

    override fun getString(key: String, defValue: String?): String? = preferences().getString(key, defValue)
    override fun getInt(key: String, defValue: Int): Int = preferences().getInt(key, defValue)
    override fun getLong(key: String, defValue: Long): Long = preferences().getLong(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean): Boolean = preferences().getBoolean(key, defValue)

    override fun putString(key: String, value: String?) = write(key) { putString(key, value) }
    override fun putInt(key: String, value: Int) = write(key) { putInt(key, value) }
    override fun putLong(key: String, value: Long) = write(key) { putLong(key, value) }
    override fun putBoolean(key: String, value: Boolean) = write(key) { putBoolean(key, value) }
}
