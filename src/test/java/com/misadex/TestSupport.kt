package com.misadex

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import configserver.ConfigServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import net.evraren.atom.database.DataStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Loopback servers and main-looper waits for the tests. */
object TestSupport {

    /** The stub config server with the shipped payload. */
    fun configServer(): HttpServer = ConfigServer.start(0, File("stubs/config-payload.txt"))

    /** A loopback server answering every request with handler. */
    fun http(handler: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // use closes the exchange after the handler, even if the handler throws.
            createContext("/") { exchange -> exchange.use(handler) }
            start()
        }

    /** A loopback server whose answers carry a Date header an hour behind (the JDK's sets its own). */
    fun lateClockServer(answer: () -> Pair<Int, String>): ServerSocket {
        // Port 0 picks a free port. The socket binds to loopback only, with a backlog of 50.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                // accept throws once the socket is closed, and that ends the loop and the thread.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use {
                    val reader = it.getInputStream().bufferedReader()
                    val head = reader.readLine().orEmpty()
                    // This skips the request headers up to the blank line. Any request body is
                    // never read.
                    while (reader.readLine().orEmpty().isNotEmpty()) Unit
                    val (code, body) = answer()
                    // RFC 1123 format in UTC, set one hour earlier than now, so the client sees a
                    // server clock running late.
                    val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1))
                    val content = if (head.startsWith("HEAD")) "" else body
                    // A HEAD answer still gives the body's Content-Length but sends no body, as
                    // HTTP requires.
                    it.getOutputStream().write(("HTTP/1.1 $code X\r\nDate: $date\r\nContent-Length: ${body.length}\r\n" +
                        "Connection: close\r\n\r\n$content").toByteArray())
                }
            }
        }
        return socket
    }

    fun HttpExchange.reply(code: Int, body: String = "") {
        val bytes = body.toByteArray()
        // -1 tells HttpServer there is no body. A length of 0 would mean a chunked body instead.
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    /** Points the config and test URLs at server. */
    fun pointAt(server: HttpServer) = pointAt(server.address.port)

    fun pointAt(port: Int) {
        val base = "http://127.0.0.1:$port"
        DataStore.configurationStore.putString("configUrl", "$base/config")
        DataStore.configurationStore.putString("connectionTestURL", "$base/generate_204")
    }

    /** Runs the main looper until condition holds (background threads post to it). */
    fun awaitMain(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // The deadline is taken once, so time spent inside condition() counts against the timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The failure message includes the boot state, or null if reading it throws.
            if (System.currentTimeMillis() > end) fail("timed out waiting: boot ${runCatching { SubscriptionManager.instance.getStateFlow().value }.getOrNull()}")
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to post results between idles.
            Thread.sleep(10)
        }
    }
}
