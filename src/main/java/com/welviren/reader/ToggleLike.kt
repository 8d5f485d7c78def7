/*
 * Toggles a reel's like on the server, then updates the item and the button label from the reply.
 */
package com.welviren.reader

import android.widget.Button

import org.json.JSONObject

suspend fun toggleLike(item: JSONObject, like: Button) {
    val result = JSONObject(Api.request("/reels/" + item.getLong("id") + "/like", ""))
    // The item stores the server's liked value rather than flipping its own, so the label follows
    // the server state.
    item.put("liked", result.getBoolean("liked"))
    like.text = if (item.getBoolean("liked")) "Liked" else "Like"
}
