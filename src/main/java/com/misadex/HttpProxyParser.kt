/*
 * Turns an http or https URL with a bare root path into an HttpBean; other input throws
 * IllegalStateException.
 */
@file:JvmName("HttpProxyParser")

package com.misadex

import net.evraren.atom.fmt.http.HttpBean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun parseHttpProxy(link: String): HttpBean {
    val url = link.toHttpUrlOrNull() ?: error("Invalid http(s) link: $link")

    if (url.encodedPath != "/") error("Not http proxy")
    return HttpBean().apply {
        serverAddress = url.host
        // okhttp fills in 80 or 443 by scheme when the link gives no port.
        serverPort = url.port
        username = url.username
        password = url.password
        sni = url.queryParameter("sni")
        name = url.fragment
        isHttps = (url.scheme == "https")
    }
}
