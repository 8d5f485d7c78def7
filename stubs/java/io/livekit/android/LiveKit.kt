/*
 * Stand-in for the LiveKit Android SDK's entry point: creates a Room held in memory.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(appContext, options)
}
