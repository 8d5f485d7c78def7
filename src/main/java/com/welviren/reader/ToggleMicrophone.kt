/*
 * Flips the microphone flag the caller keeps in a box, applies it to the local participant, then
 * relabels the button.
 */
package com.welviren.reader

import android.widget.Button
import io.livekit.android.room.Room
import kotlin.jvm.internal.Ref

internal suspend fun toggleMicrophone(mic: Ref.BooleanRef, room: Room, button: Button) { mic.element = !mic.element; room.localParticipant.setMicrophoneEnabled(mic.element); button.text = if (mic.element) "Mute" else "Unmute" };
