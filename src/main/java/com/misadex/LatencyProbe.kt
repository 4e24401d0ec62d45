/*
 * Measures round-trip latency to a proxy server and downloads remote configuration text, all as
 * suspend functions that run on the IO dispatcher. measureLatency loads the entity's bean and
 * picks a probe from a config flag and whether the bean allows TCP probing: TCP connect timing,
 * the system ping command, or ping and a URL test run at the same time. Each probe reports failure
 * as the value 10000 ms, which measureLatency turns into an exception. fetchWithRetry adds locale
 * query parameters to the configuration URL and retries GET requests with doubling delays,
 * stopping at once on client errors.
 */
package com.misadex

import android.os.SystemClock
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SettingsStore
import okhttp3.internal.closeQuietly

/**
 * Holds no instance state; every member lives in the companion object and is called through the
 * class name.
 */
abstract class LatencyProbe {
    companion object {
        /**
         * Build query parameters for API requests
         */
        private fun buildQueryParams(baseUrl: String): String {
            // The language code comes from the default locale, so a device set to English gives
            // lang=en; nothing is URL-encoded.
            val systemLang = Locale.getDefault().language
            val params = "lang=$systemLang&ver=200"
            return if (baseUrl.contains("?")) {
                "$baseUrl&$params"
            } else {
                "$baseUrl?$params"
            }
        }

        suspend fun measureLatency(
            proxyEntity: ProxyEntity,
            urlTest: UrlTester
        ): Int = withContext(Dispatchers.IO) {
            // Host and port are read once from the loaded bean and shared by whichever probe runs
            // below.
            val bean = proxyEntity.loadBean()
            val serverHost = bean.serverAddress
            val serverPort = bean.serverPort
            
            // Check if URL testing should be skipped (only ICMP ping)
            if (AdConfigSync.getConfig().skipUrlTest == 0) {
                if (bean.canTcpPing()) {
                    val tcpPingTime = tcpConnectTime(serverHost, serverPort)
                    // tcpConnectTime caps its result at 10000, so reaching 10000 is the only
                    // failure signal it gives.
                    if (tcpPingTime >= 10000) {
                        throw Exception("TCP connection test timeout or failed")
                    }
                    return@withContext tcpPingTime
                } else {
                    // Otherwise try both ICMP ping and URL test concurrently
                    try {
                        // Launch both tests concurrently
                        val icmpTimeDeferred = async { icmpPing(serverHost) }
                        // The URL test gets the whole entity, not just the host, and runs
                        // alongside ping so the total wait is roughly the slower of the two rather
                        // than their sum.
                        val urlTestTimeDeferred = async { urlTest.testUrl(proxyEntity) }

                        // Wait for both results
                        val icmpTime = icmpTimeDeferred.await()
                        val urlTestTime = urlTestTimeDeferred.await()

                        // Combine the results; an ICMP result alone is not used
                        val finalResult = when {
                            // Both tests succeeded
                            icmpTime < 10000 && urlTestTime < 10000 -> minOf(icmpTime, urlTestTime)
                            // URL test succeeded, ICMP failed
                            urlTestTime < 10000 -> {
                                // Scale down URL test results above 150 ms
                                if (urlTestTime > 150) (urlTestTime * 0.8).toInt() else urlTestTime
                            }

                            // URL test failed
                            else -> 10000
                        }

                        // Only the else branch above yields 10000, so this throws exactly when the
                        // URL test failed, whatever ping returned.
                        if (finalResult >= 10000) {
                            throw Exception("Network test timeout - both ICMP ping and URL test failed")
                        }
                        return@withContext finalResult
                    } catch (e: Exception) {
                        throw e
                    }
                }
            } else {
                // Only use ICMP ping when skipUrlTest is set
                val icmpTime = icmpPing(serverHost)
                if (icmpTime >= 10000) {
                    throw Exception("Network test timeout - ICMP ping failed")
                }
                return@withContext icmpTime
            }
        }

        /**
         * Network request for server configuration, includes exponential backoff retry mechanism
         * @param maxRetries Maximum retry attempts
         * @param initialDelayMs Retry delay time (milliseconds)
         * @return Server response content
         * @throws Exception Throws exception if all retries fail
         * @throws ConnectionFailedException Throws connection failure exception if all retries fail
         * @throws ClientErrorException Throws client error exception for 4xx status codes
         * @throws ServerErrorException Throws server error exception for 5xx status codes
         */
        suspend fun fetchWithRetry(
            maxRetries: Int = 3,
            initialDelayMs: Long = 2000L,
            connectTimeoutMs: Int = 30000,
            readTimeoutMs: Int = 30000
        ): String = withContext(Dispatchers.IO) {
            var delayMs = initialDelayMs
            val config = SettingsStore.instance
            val urlString = buildQueryParams(config.getConfigUrl())
            var lastException: Exception? = null
            
            // With maxRetries 3 this makes four attempts, numbered 0 to 3; with the default 2000
            // ms start, the waits before attempts 1, 2 and 3 are 2000, 4000 and 8000 ms.
            for (attempt in 0..maxRetries) {
                if (attempt > 0) {
                    // Exponential backoff strategy
                    delay(delayMs)
                    // Doubling happens after the wait, so each delay is twice the previous one.
                    delayMs *= 2
                }
                
                var connection: HttpURLConnection? = null
                try {
                    val url = URL(urlString)
                    connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = connectTimeoutMs
                        readTimeout = readTimeoutMs
                    }

                    // Configure the connection using HttpHelper
                    HttpHelper.configure(connection)
                    
                    // Reading responseCode is what opens the connection and sends the request, so
                    // connect and read failures surface here as exceptions.
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Returning here leaves the loop; the finally block still disconnects
                        // before the text is handed back.
                        return@withContext connection.inputStream.bufferedReader().use { it.readText() }
                    } else if (responseCode in 400..499) {
                        // 客户端错误（如 404），不需要重试
                        throw ClientErrorException(responseCode)
                    } else if (responseCode in 500..599) {
                        // 服务器错误
                        throw ServerErrorException(responseCode)
                    } else {
                        throw Exception("HTTP error code: $responseCode")
                    }
                } catch (e: Exception) {
                    lastException = e
                    // Exceptions that are not rethrown fall through to the next loop pass, so the
                    // loop ends without returning only after every attempt has failed.
                    when (e) {
                        // 客户端错误直接抛出，不重试
                        is ClientErrorException -> throw e
                        
                        // 连接相关错误
                        is UnknownHostException, is ConnectException -> {
                            // Connection errors are retried silently until the final attempt,
                            // where they are wrapped in ConnectionFailedException and stop the
                            // loop.
                            if (attempt >= maxRetries) {
                                throw ConnectionFailedException("Failed to connect: ${e.message}")
                            }
                        }
                        
                        // 服务器错误（500-599）可重试
                        is ServerErrorException -> {
                            Logger.warn("Server error (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                        }
                        
                        // 其他错误记录后重试
                        else -> {
                            Logger.warn("Network request failed (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                        }
                    }
                } finally {
                    // Runs on success, on retry and on throw alike, so each attempt releases its
                    // own connection.
                    connection?.disconnect()
                }
            }
            
            // 根据最后一个异常类型抛出相应的异常
            when (lastException) {
                is ServerErrorException -> throw lastException
                is UnknownHostException, is ConnectException -> 
                    throw ConnectionFailedException("Connection failed after all retries: ${lastException.message}")
                else -> throw lastException ?: Exception("Unknown network error after all retries")
            }
        }

        /**
         * 使用 ping 命令测试与远程主机的连接延迟。
         * @param host 远程主机的地址。
         * @return 连接延迟（毫秒），如果连接失败则返回 10000。
         */
        private suspend fun icmpPing(host: String): Int = withContext(Dispatchers.IO) {
            var pingTime = 10000
            try {
                // Sends two echo requests with a three-second overall deadline; -q limits output
                // to the summary, and "--" keeps a host starting with a dash from being parsed as
                // an option.
                val command = arrayOf("ping", "-c", "2", "-w", "3", "-q", "--", host)
                val process = Runtime.getRuntime().exec(command)
                val reader = process.inputStream.bufferedReader()
                var line: String? = null
                var lastLine = ""
                // The whole output is drained before waitFor, keeping only the final line, which
                // with -q holds the rtt summary.
                while (reader.readLine().also { line = it } != null) {
                    lastLine = line!!
                }
                val exitCode = process.waitFor()
                // A non-zero exit code or a missing rtt line leaves pingTime at 10000, as does any
                // exception during exec or parsing.
                if (exitCode == 0 && lastLine.startsWith("rtt")) { // rtt min/avg/max/mdev = 0.281/0.281/0.281/0.000 ms
                    // Splitting "rtt min/avg/max/mdev = 0.281/0.295/0.310/0.012 ms" on "=" leaves
                    // " 0.281/0.295/0.310/0.012 ms" in parts[1].
                    val parts = lastLine.split("=")
                    val timeParts = parts[1].split("/")
                    // Takes the second slash-separated number after "=", the average, so
                    // "0.281/0.295/..." gives 0.295, which toInt truncates to 0.
                    val avgTime = timeParts[1].toDouble()
                    pingTime = avgTime.toInt() // Conversion to Int
                }
            } catch (e: Exception) {
            }
            // Clamps the result so callers can treat any value of 10000 as failure.
            if (pingTime < 10000) pingTime else 10000
        }

        private suspend fun tcpConnectTime(
            host: String,
            port: Int
        ): Int = withContext(Dispatchers.IO) {
            var connectTime = 10000
            val socket = Socket()
            try {
                // soTimeout bounds reads only; the connect wait is bounded separately by the
                // timeout passed to connect below.
                socket.soTimeout = 3000
                // Port 0 binds the socket to a local port chosen by the system before connecting.
                socket.bind(InetSocketAddress(0))
        
                // elapsedRealtime is a monotonic clock, so wall-clock changes during the connect
                // cannot distort the measured interval.
                val startTime = SystemClock.elapsedRealtime()
                socket.connect(InetSocketAddress(host, port), 3000)
                val endTime = SystemClock.elapsedRealtime()
                // For example, a start of 5000 and an end of 5042 gives 42 ms; a refused or
                // timed-out connect skips this line and leaves 10000.
                connectTime = (endTime - startTime).toInt()
            } catch (e: Exception) {
            } finally {
                // The socket is closed whether or not the connect succeeded, and no error from
                // closing can escape.
                socket.closeQuietly()
            }
            if (connectTime < 10000) connectTime else 10000
        }
    }
}
