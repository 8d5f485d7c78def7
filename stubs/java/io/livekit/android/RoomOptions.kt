/*
 * Stand-in for the LiveKit Android SDK's RoomOptions: whether the room encrypts end to end.
 */
package io.livekit.android

import io.livekit.android.e2ee.E2EEOptions

data class RoomOptions(val e2eeOptions: E2EEOptions? = null)
