/*
 * Loads the reels older than the current page's before value and shows the new page from its first
 * reel.
 */
package com.welviren.reader

import org.json.JSONObject

suspend fun Community.next(data: JSONObject, gen: Int) {
    val next = JSONObject(Api.request("/api/mobile?before=" + data.getLong("before")))
    // If generation changed while the request ran, or the page is empty, the result is discarded.
    if (gen != generation || next.getJSONArray("reels").length() <= 0) {
        message("You’re caught up.")
        return
    }
    session = next
    index = 0
    reel()
}
