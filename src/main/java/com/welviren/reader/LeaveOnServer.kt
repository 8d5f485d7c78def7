/*
 * Tears down a session by switching off the hosted broadcast's air and leaving the meeting, each
 * only when its id is set.
 */
package com.welviren.reader

import org.json.JSONObject

suspend fun leaveOnServer(hosting: Boolean, live: String, meet: String, me: JSONObject?) {
    // Any request failure is swallowed; if the air-off call throws, the meet leave is skipped.
    runCatching {
        if (hosting && live.isNotEmpty()) {
            Api.request("/live/$live/air", "on=0")
        }
        if (meet.isNotEmpty() && me != null) {
            Api.request("/meet/$meet/leave", me.toString(), true)
        }
    }
}
