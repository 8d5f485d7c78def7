/*
 * Posts login data; a reply beginning with / means success and triggers refresh.
 */
package com.welviren.reader

suspend fun Community.login(data: String) {
    val result = Api.request("/login", data)
    if (result.startsWith("/")) refresh() else message("Check your email and password.")
}
