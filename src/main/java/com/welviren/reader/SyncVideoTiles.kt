package com.welviren.reader

import android.widget.LinearLayout
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Keeps one renderer tile per live video track, polling the room until the scope is cancelled.
internal suspend fun syncVideoTiles(scope: CoroutineScope, room: Room, community: Community, screen: LinearLayout) { while (scope.isActive) { val videos = (room.remoteParticipants.values.flatMap { it.trackPublications.values } + room.localParticipant.trackPublications.values).mapNotNull { it.track as? VideoTrack }; community.tiles.keys.toList().minus(videos.toSet()).forEach { track -> val renderer = community.tiles.remove(track)!!; track.removeRenderer(renderer); renderer.release(); screen.removeView(renderer) }; videos.filterNot(community.tiles::containsKey).forEach { track -> val renderer = TextureViewRenderer(community); room.initVideoRenderer(renderer); screen.addView(renderer, -1, community.dp(252)); track.addRenderer(renderer); community.tiles[track] = renderer }; delay(650) } };
