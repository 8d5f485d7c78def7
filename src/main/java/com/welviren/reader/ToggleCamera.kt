/*
 * Flips the camera flag the caller keeps in a box, applies it to the local participant, then
 * relabels the button.
 */
package com.welviren.reader

import android.widget.Button
import io.livekit.android.room.Room
import kotlin.jvm.internal.Ref

internal suspend fun toggleCamera(cam: Ref.BooleanRef, room: Room, button: Button) { cam.element = !cam.element; room.localParticipant.setCameraEnabled(cam.element); button.text = if (cam.element) "Video off" else "Video on" };
