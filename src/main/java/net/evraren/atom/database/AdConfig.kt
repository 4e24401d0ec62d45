/*
 * Holds settings read from a JSON string that first passes through NativeHelper. parse runs the
 * input through foo3 with argument 2 and reads the result with Gson, while encode turns the
 * instance into JSON via toString and passes it to foo2 with argument 2.
 */
package net.evraren.atom.database

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import net.evraren.atom.utils.NativeHelper

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
 * defaults for keys missing from the JSON; keys are the one-letter SerializedName values.
 */
data class AdConfig(
    @SerializedName("a")
    var bannerMainId: String = "",
    @SerializedName("b")
    var fullMainId: String = "",
    @SerializedName("e")
    var maxAdWaitingSecond: Long = 30,
    @SerializedName("f")
    var message: String = "",
    @SerializedName("g")
    var bannerNodeListAdId: String = "",
    @SerializedName("h")
    var appOpenAdId: String = "",
    @SerializedName("i")
    var fullBoostAdId: String = "",
    @SerializedName("l")
    var maxAdLoadRetryCount: Int = 3,
    @SerializedName("m")
    var boostPackDurationMinute: Int = 60,
    @SerializedName("n")
    var rewardIfFullBoostFailed: Boolean = false,
    @SerializedName("o")
    var qosKBpsDefault: Long = 0,
    @SerializedName("p")
    var qosKBpsRankDiff: Long = 0,
    @SerializedName("q")
    var skipUrlTest: Int = 0,
    @SerializedName("r")
    var bannerSettingsId: String = "",
    @SerializedName("c")
    var adAppId: String = ""
) : Serializable {
    companion object {
        /**
         * JvmField exposes the shared Gson as a static field to Java callers.
         */
        @JvmField
        val gson = Gson()

        // Decodes the native-encoded payload and parses it as JSON; returns null on any failure.
        fun parse(json: String): AdConfig? {
            try {
                val origin = NativeHelper.foo3(json, 2)
                // A null or blank result is rejected here.
                if (origin.isNullOrBlank()) {
                    return null
                }
                // This catch handles malformed JSON; the outer one catches exceptions thrown by
                // the foo3 call.
                return try {
                    gson.fromJson(origin, AdConfig::class.java)
                } catch (ex: Exception) {
                    return null
                }
            } catch (ex: Exception) {
                return null
            }
        }
    }

    fun encode(): String? {
        // Uses the same argument 2 as parse.
        return NativeHelper.foo2(toString(), 2)
    }

    /**
     * encode depends on this returning JSON.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
