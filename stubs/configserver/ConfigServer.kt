// Stand-in for the remote config server (the real one can't be had here): a tiny loopback HTTP
// server. Any path serves the payload file (every "${PORT}" in it becomes the server's own port),
// except /generate_204, the connection test URL, which answers 204 also when asked through the
// server as an HTTP proxy. Run: configserver.ConfigServerKt [port] [payload file].
package configserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object ConfigServer {
    fun start(port: Int, payload: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                if (it.requestURI.path == "/generate_204") {
                    it.sendResponseHeaders(204, -1)
                    return@use
                }
                val body = payload.readText().replace("\${PORT}", server.address.port.toString()).toByteArray()
                it.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                if (it.requestMethod == "HEAD") {
                    it.sendResponseHeaders(200, -1)
                } else {
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            }
        }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = ConfigServer.start(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/config-payload.txt"))
    println("Config server on http://127.0.0.1:${server.address.port}/config")
}
