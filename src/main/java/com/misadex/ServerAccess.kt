package com.misadex

import com.dushikeji.zhongnongsj.yann.R
import net.evraren.atom.SagerNet
import net.evraren.atom.database.DataStore

/** The flag of each country the server list has; the logo for any other. */
object FlagResolver {
    val flags = mapOf(
        "us" to R.drawable.flag_us,
        "jp" to R.drawable.flag_jp,
        "de" to R.drawable.flag_de,
        "sg" to R.drawable.flag_sg,
    )

    /**
     * Matching is case-insensitive, so "US" finds the flag; null or unknown codes get the logo.
     */
    fun resolve(country: String?): Int = flags[country?.lowercase()] ?: R.drawable.logo
}

typealias LogoResolver = FlagResolver

object BoostStatus {
    /** A boost is active until its end time. */
    val isBoostEffective: Boolean get() = DataStore.boostEndTime > System.currentTimeMillis()
}

object ProxyAccess {
    /** Premium servers are open to premium users and while a boost is active. */
    val isUnlocked: Boolean get() = SubscriptionManager.instance.isPremium() || BoostStatus.isBoostEffective

    /** Three letters for the server id, e.g. 1945 gives "cwv". */
    fun regionSuffix(serverId: Long): String {
        // The mask keeps the value non-negative even for negative ids; 17576 is 26 cubed, so ids 0
        // and 17576 both give "aaa".
        val n = ((serverId and 0x7fffffff) % 17576).toInt()
        return "${'a' + n / 676}${'a' + n / 26 % 26}${'a' + n % 26}"
    }
}

object NameNormalizer {
    /** A test failure in the user's words: timeouts and refusals get their text, others stay. */
    fun normalize(err: String): String {
        val lower = err.lowercase()
        return when {
            // Matching ignores case; the timeout check runs first, so a message with both words
            // counts as a timeout.
            lower.contains("timeout") || lower.contains("deadline") ->
                SagerNet.application.getString(R.string.connection_test_timeout)
            lower.contains("refused") || lower.contains("closed pipe") ->
                SagerNet.application.getString(R.string.connection_test_refused)
            else -> err
        }
    }
}
