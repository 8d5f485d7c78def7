/*
 * Sends HTTP requests to one fixed HTTPS host and keeps a single in-memory cookie session across
 * all of them. request runs on the IO dispatcher, sends a GET or a form or JSON POST, and stores
 * the reply's cookies. It then turns a login redirect or a non-2xx code into an IOException and
 * returns either the body or a redirect target.
 */
package com.welviren.reader

import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Requests to the web service, sharing one cookie session. */
object Api {
    /**
     * A null store means the default in-memory store, and cookies are accepted only from the
     * server that sent them.
     */
    val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)

    fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    suspend fun request(path: String, data: String? = null, json: Boolean = false): String = withContext(Dispatchers.IO,
        ) {
        // Throws IllegalArgumentException before connecting if the path does not start with "/" or
        // contains "..".
        require(path.startsWith("/") && !path.contains(".."))
        val url = URL(System.getProperty("reader.server", "https://site.example") + path)
        val http = url.openConnection() as HttpURLConnection
        try {
            http.apply {
                // Redirects are not followed so the 3xx branch below can inspect Location.
                instanceFollowRedirects = false
                connectTimeout = 15_000; readTimeout = 48_000
                setRequestProperty("Accept", "application/json")
                // Send the stored cookies for this site.
                cookies.get(url.toURI(), emptyMap()).forEach { (name, values) ->
                    setRequestProperty(name, values.joinToString("; "))
                }
                if (data != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty(
                        "Content-Type",
                        if (json) "application/json" else "application/x-www-form-urlencoded",
                    )
                    outputStream.use { it.write(data.toByteArray()) }
                }
            }
            // Reading the code sends the request, which is a GET when data is null.
            val code = http.responseCode
            // The status line appears under a null key in headerFields, so it is dropped before
            // storing.
            cookies.put(url.toURI(), http.headerFields.filterKeys { it != null })
            // A redirect to /login means the session ended, except while logging out. Any other
            // redirect returns its Location, or "" if it has none, in place of a body.
            if (code in 300..399) {
                val to = http.getHeaderField("Location") ?: ""
                if (to.startsWith("/login") && path != "/logout") throw IOException("Sign in again.")
                return@withContext to
            }
            if (code !in 200..299) throw IOException("Request declined. Check the code, permissions or session.")
            http.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including the early redirect return and thrown errors.
            http.disconnect()
        }
    }
}
