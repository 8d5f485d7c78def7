/*
 * Posts the typed reply as an encoded body field for this group, then calls discussion with g.
 */
package com.welviren.reader

import android.widget.EditText
import org.json.JSONObject

internal suspend fun sendDiscussionReply(id: Long, body: EditText, community: Community, g: JSONObject) { Api.request("/community/$id", "body=${Api.encode(body.text.toString())}"); community.discussion(g) };
