/*
 * Stand-in for the LiveKit Android SDK's track publication: a track under its sid, with the
 * packet-trailer features the publisher announced.
 */
package io.livekit.android.room.track

class TrackPublication(val sid: String, val track: Track?, val trackInfo: TrackInfo? = null) {
    class TrackInfo(val packetTrailerFeaturesList: List<Int>)
}
