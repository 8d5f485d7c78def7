package com.welviren.reader

import org.json.JSONArray

// Posts are shown only if no newer screen was opened while the request ran.
internal suspend fun loadDiscussion(id: Long, gen: Int, community: Community) { val posts = JSONArray(Api.request("/api/groups/$id")); if (gen != community.generation) return; for (i in 0 until posts.length()) { val p = posts.getJSONObject(i); community.text("${p.getString("author")} · ${p.getString("body")}") } };
