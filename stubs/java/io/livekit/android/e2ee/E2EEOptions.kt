/*
 * Stand-in for the LiveKit Android SDK's E2EEOptions: the shared key of an encrypted room.
 */
package io.livekit.android.e2ee

class E2EEOptions(val sharedKey: String)
