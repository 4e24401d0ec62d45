/*
 * Sets a fixed User-Agent and Accept header plus the default locale's language tag; it must run
 * before the request is sent.
 */
package com.misadex

import java.net.HttpURLConnection
import java.util.Locale

/** The headers every config request carries. */
object HttpHelper {
    fun configure(connection: HttpURLConnection) {
        connection.setRequestProperty("User-Agent", "Atom/2.0.0 (Android)")
        connection.setRequestProperty("Accept", "text/plain, */*")
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
    }
}
