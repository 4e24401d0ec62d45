package net.evraren.atom.fmt.http

/** An HTTP(S) proxy server, as parseHttpProxy reads it from a link. */
class HttpBean {
    var serverAddress: String = ""
    /**
     * This is 0 until parsed. The parser sets 80 for http and 443 for https when the link has no
     * port.
     */
    var serverPort: Int = 0
    var username: String = ""
    var password: String = ""
    var sni: String? = null
    var name: String? = null
    var isHttps: Boolean = false

    /** An HTTP proxy runs over TCP, so a TCP connect measures it. */
    fun canTcpPing(): Boolean = true
}
