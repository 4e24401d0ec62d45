package com.misadex

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity

/** Latency tests of a server. */
class UrlTester {

    /** The latency in ms; throws when the server fails the test. */
    suspend fun test(profile: ProxyEntity): Int = LatencyProbe.measureLatency(profile, this)

    /**
     * Times one HTTP request through the profile's proxy to the test URL: 10000 when no answer
     * comes, TestFailedException when the answer is not a success.
     */
    suspend fun testUrl(profile: ProxyEntity): Int = withContext(Dispatchers.IO) {
        // The bean gives the proxy address, port and optional credentials.
        val bean = profile.loadBean()
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(bean.serverAddress, bean.serverPort))
        val connection = URL(DataStore.connectionTestURL).openConnection(proxy) as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (bean.username.isNotEmpty()) {
                val credentials = "${bean.username}:${bean.password}".toByteArray()
                // Credentials are sent only when a username is set, as Basic user:password in
                // Base64.
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
            }
            // The clock starts before responseCode, which makes the connection, so the time
            // includes connecting.
            val start = SystemClock.elapsedRealtime()
            val code = connection.responseCode
            // TestFailedException is not an IOException, so it escapes the catch below to the
            // caller.
            if (code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_OK) {
                throw ProbeErrors.TestFailedException("HTTP $code")
            }
            (SystemClock.elapsedRealtime() - start).toInt().coerceAtMost(10000)
        } catch (e: IOException) {
            // Connect or read timeouts and other I/O errors all report the same 10000 as the cap
            // above.
            10000
        } finally {
            connection.disconnect()
        }
    }
}
