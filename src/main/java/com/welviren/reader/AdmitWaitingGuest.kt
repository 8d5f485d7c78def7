/*
 * Admits a waiting guest by their id, then removes that guest's button from the box.
 */
package com.welviren.reader

import android.widget.Button
import org.json.JSONObject

/**
 * Parsing me into a new object keeps the added type and to fields off the caller's copy.
 */
internal suspend fun admitWaitingGuest(prefix: String, me: JSONObject, e: JSONObject, community: Community, button: Button) { Api.request("$prefix/send", JSONObject(me.toString()).put("type", "admit").put("to", e.getInt("id")).toString(), true); community.box.removeView(button) };
