/*
 * Reloads session JSON, resets index to zero, then shows home and any pending meet.
 */
package com.welviren.reader

import org.json.JSONObject

internal suspend fun Community.refreshSession(id: Int) {
    val payload = JSONObject(Api.request("/api/mobile"))
    // Drops this result if a newer refresh changed generation.
    if (id != generation) return
    session = payload
    index = 0
    home()
    if (intent.getBooleanExtra("meet", false)) {
        intent.removeExtra("meet")
        meet()
    }
}
