package com.misadex

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import net.evraren.atom.SagerNet
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Properties

/**
 * Builds, once per process, a map from short keys to device and app facts: ABIs, a debug-state
 * code, model, OS release, build fingerprint, Android ID and a SHA-256 digest of the signing
 * certificates, plus fixed values. getDeviceInfo fills the map under a lock on the companion. It
 * takes getprop values from readSystemProperties and the digest from getAppSignatureHash, then
 * caches the map so later calls return it unchanged. The digest has its own cache and can be read
 * on its own.
 */
abstract class DeviceInfo {
    companion object {
        /**
         * Set only once the map is complete, and read and written only inside the synchronized
         * block.
         */
        private var infoCache: Map<String, String?>? = null
        private var signatureHash: String? = null

        @SuppressLint("HardwareIds")
        @Throws(IOException::class)
        fun getDeviceInfo(context: Context): Map<String, String?> {
            synchronized(this) {
                infoCache?.let {
                    return it
                }
                val result = mutableMapOf<String, String?>()
                result["a"] = Build.SUPPORTED_ABIS.joinToString()
                result["c"] = "200"
                val properties = readSystemProperties()
                // Joins ro.debuggable, the global ADB setting (0 when absent) and ro.secure, with
                // "-" for a missing property. For example, 1, 1 and 0 give "110". The ADB setting
                // is read through the application's resolver, not the passed context.
                result["e"] =
                    "${properties.getProperty("ro.debuggable", "-")}${
                        Settings.Global.getInt(
                            SagerNet.application.contentResolver, Settings.Global.ADB_ENABLED, 0
                        )
                    }${properties.getProperty("ro.secure", "-")}"
                result["m"] = Build.MODEL
                result["n"] = "2.0.0"
                result["o"] = Build.VERSION.RELEASE
                result["p"] = "com.example.client"
                result["q"] = Build.FINGERPRINT

                try {
                    result["i"] = Settings.Secure.getString(context.contentResolver, "android_id")
                } catch (e: Exception) {
                    // A failure to read the Android ID stores "na" instead of failing the whole
                    // map.
                    result["i"] = "na"
                }

                // 签名哈希
                result["h"] = getAppSignatureHash(context)
                infoCache = result
                return result
            }
        }

        fun getAppSignatureHash(context: Context): String {
            // Returns the cached digest without locking. Only a completed computation is cached,
            // so after an exception the next call tries again.
            if (signatureHash != null) return signatureHash!!
            return try {
                val packageInfo = if (Build.VERSION.SDK_INT >= 28) {
                    context.packageManager.getPackageInfo(
                        context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                    )
                } else {
                    @Suppress("DEPRECATION") context.packageManager.getPackageInfo(
                        context.packageName, PackageManager.GET_SIGNATURES
                    )
                }

                val signatures = if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo.signingInfo?.apkContentsSigners
                } else {
                    @Suppress("DEPRECATION") packageInfo.signatures
                }

                val stringBuilder = StringBuilder()
                // Hashes each certificate separately and concatenates the hex digests, 64
                // characters per signer; with no signers nothing is appended.
                signatures?.forEach { signature ->
                    MessageDigest.getInstance("SHA-256").apply {
                        update(signature.toByteArray())
                        digest().forEach { byte ->
                            val hex = Integer.toHexString(byte.toInt().and(0xFF))
                            // Pads to two hex characters per byte, so 0x0a becomes "0a".
                            if (hex.length == 1) stringBuilder.append('0')
                            stringBuilder.append(hex)
                        }
                    }
                }
                signatureHash = stringBuilder.toString()
                signatureHash!!
            } catch (e: Exception) {
                "unknown"
            }
        }

        fun readSystemProperties(): Properties {
            val properties = Properties()
            try {
                // Runs getprop and parses its output. Any exception is swallowed, and the
                // properties read so far are returned, possibly none.
                val process = Runtime.getRuntime().exec("getprop")
                val reader = BufferedReader(InputStreamReader(process.inputStream))

                // Each getprop line has the form "[key]: [value]"
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    line?.split("]: ")?.let {
                        if (it.size >= 2) { // 检查数组大小，防止越界
                            // "[ro.secure]: [1]" gives key ro.secure and value 1. A value that
                            // itself contains "]: " keeps only its first part.
                            val key = it[0].trim().removePrefix("[").trim()
                            val value = it[1].trim().removeSurrounding("[", "]").trim()
                            properties.setProperty(key, value)
                        }
                    }
                }
                reader.close()
                process.destroy()
            } catch (e: Exception) {
            }
            return properties
        }
    }
}
