/*
 * Records which video tracks carry a frame-metadata transformer: local tracks published with
 * features to stamp, and remote tracks whose publication lists packet-trailer features. Each Entry
 * pairs a transformer with the chain later stored through setChain or installReceive, and dispose
 * releases the chain before the transformer. The maps are read and written only while holding
 * lock. Entries and chains that are removed are disposed after the lock is released. cleanup takes
 * a snapshot of both key sets, then removes each track through the same paths as single removals.
 */
package io.livekit.android.room.framemetadata

import io.livekit.android.room.track.FrameMetadataPublishOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.hasFeatures
import io.livekit.android.util.LKLog
import livekit.org.webrtc.FrameMetadataTransformer
import livekit.org.webrtc.FrameTransformerChain
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Owns the per-track frame-metadata transformers and the chains installed around them, and
 * disposes them when their tracks are removed.
 */
@Singleton
class FrameMetadataManager @Inject constructor(
    private val factory: FrameTransformerFactory,
) {

    /**
     * Guards both maps and each Entry's chain field.
     */
    private val lock = Any()

    /**
     * A track's metadata transformer and the chain installed around it. The chain is disposed
     * before the transformer.
     */
    private class Entry(val transformer: FrameMetadataTransformer) {
        // Null until a chain is stored; it is only replaced through keepChain.
        var chain: FrameTransformerChain? = null

        fun dispose() {
            chain?.dispose()
            transformer.dispose()
        }
    }

    /**
     * Keyed by track object; a track is present only while its transformer is attached.
     */
    private val published = mutableMapOf<LocalVideoTrack, Entry>()
    /**
     * Keyed by track object; detachSubscribed matches superseded entries by sid.
     */
    private val subscribed = mutableMapOf<RemoteVideoTrack, Entry>()

    internal fun addPublishedTrack(track: LocalVideoTrack, options: FrameMetadataPublishOptions?) {
        // With no options or no features, nothing is registered, so a later removePublishedTrack
        // finds no entry and returns.
        if (options == null || !options.hasFeatures()) {
            return
        }

        synchronized(lock) {
            // Seed a track only once.
            if (published.containsKey(track)) {
                return
            }
            // The transformer is attached and the stamp state armed before the entry is stored,
            // all under the lock.
            val transformer = factory.createFrameMetadataTransformer(FrameMetadataTransformer.Direction.SEND)
            track.attachFrameMetadataTransformer(transformer)
            track.frameMetadataStampState.arm(options)

            if (track.frameMetadataStamper == null) {
                // Not an error: the values set on the track's own frames are still sent.
                LKLog.w { "Track ${track.name} has no frame metadata stamping processor; only values set on its frames will be sent." }
            }
            published[track] = Entry(transformer)
        }
    }

    internal fun removePublishedTrack(track: Track) {
        // Removing under the lock means a second call, or a call for a track that was never
        // registered, returns here.
        val entry = synchronized(lock) { published.remove(track) } ?: return
        // Only LocalVideoTrack keys go into published, so a found entry means this cast holds.
        val localTrack = track as LocalVideoTrack
        // Disarm first, so no further frame is stamped while the transformer is disposed.
        localTrack.frameMetadataStampState.disarm()
        // Detached before disposal so the track never holds a disposed transformer.
        localTrack.detachFrameMetadataTransformer()
        entry.dispose()
    }

    /**
     * Registers a subscribed [Track], replacing any entry with the same sid, and returns its
     * receive transformer, or null when the track needs none.
     */
    internal fun addSubscribedTrack(track: Track, publication: TrackPublication): FrameMetadataTransformer? {
        // Non-video tracks return early, without detaching any earlier entry that has the same
        // sid.
        if (track !is RemoteVideoTrack) {
            return null
        }

        // A track published without packet-trailer features gets no transformer.
        val hasTrailerFeatures = publication.trackInfo
            ?.packetTrailerFeaturesList
            ?.isNotEmpty() == true
        // The transformer is created before taking the lock; only the map update runs under it.
        val transformer = if (hasTrailerFeatures) {
            factory.createFrameMetadataTransformer(FrameMetadataTransformer.Direction.RECEIVE)
        } else {
            null
        }

        // Detach every earlier entry with the same sid.
        val superseded = synchronized(lock) {
            // Matching by sid detaches an older track object for the same publication, and this
            // same track too if it is already a key.
            val superseded = subscribed.keys
                .filter { it.sid == publication.sid }
                .mapNotNull(::detachSubscribed)

            // With no transformer, the old entries are still removed, so the sid ends up with no
            // entry.
            if (transformer != null) {
                subscribed[track] = Entry(transformer)
                track.frameMetadataTransformer = transformer
            }
            superseded
        }

        // Dispose the replaced entries outside the lock.
        superseded.forEach(Entry::dispose)
        return transformer
    }

    /**
     * Calls [install] with the track's receive transformer, if any, under the lock, and keeps the
     * chain it returns for disposal with that transformer.
     */
    internal fun installReceive(
        track: Track,
        install: (FrameMetadataTransformer?) -> FrameTransformerChain?,
    ) {
        synchronized(lock) {
            // Tracks that are not remote, or not registered, pass null to install; keepChain then
            // returns the chain it builds for disposal.
            val entry = (track as? RemoteVideoTrack)?.let { subscribed[it] }
            // install runs while the lock is held, so no removal can dispose the transformer while
            // the chain is built around it.
            keepChain(entry, install(entry?.transformer))
        }?.dispose()
    }

    internal fun removeSubscribedTrack(track: Track) {
        (synchronized(lock) { detachSubscribed(track) })?.dispose()
    }

    /**
     * Callers hold the lock. Only RemoteVideoTrack keys go into subscribed, so the cast holds
     * whenever an entry is found.
     */
    private fun detachSubscribed(track: Track): Entry? {
        val entry = subscribed.remove(track) ?: return null
        (track as RemoteVideoTrack).frameMetadataTransformer = null
        return entry
    }

    /**
     * Keeps [chain] on the track's entry so [removePublishedTrack]/[removeSubscribedTrack]
     * dispose it before the transformer.
     *
     * Without an entry the chain is disposed at once; a chain it replaces is disposed too.
     */
    internal fun setChain(track: Track, chain: FrameTransformerChain?) {
        (synchronized(lock) {
            // Other track types and unregistered tracks have no entry, so the chain comes back
            // from keepChain and is disposed at once.
            keepChain(
                when (track) {
                    is LocalVideoTrack -> published[track]
                    is RemoteVideoTrack -> subscribed[track]
                    else -> null
                },
                chain,
            )
        })?.dispose()
    }

    /**
     * Swaps the entry's chain and returns the chain to dispose: the one it replaces, or [chain]
     * itself when there is no entry to hold it.
     */
    private fun keepChain(entry: Entry?, chain: FrameTransformerChain?): FrameTransformerChain? {
        if (entry == null) {
            return chain
        }
        // Example: with chain A stored, passing B returns A for disposal; passing A again returns
        // null so the live chain survives; with nothing stored, null.
        val previous = entry.chain
        entry.chain = chain
        return previous.takeIf { it != null && it !== chain }
    }

    /**
     * Removes every published and subscribed track, disposing their transformers and chains.
     */
    internal fun cleanup() {
        // The snapshot is taken under the lock; each removal then takes the lock again. A track
        // added after the snapshot stays registered.
        val published: List<LocalVideoTrack>
        val subscribed: List<RemoteVideoTrack>
        synchronized(lock) {
            published = this.published.keys.toList()
            subscribed = this.subscribed.keys.toList()
        }
        published.forEach(::removePublishedTrack)
        subscribed.forEach(::removeSubscribedTrack)
    }
}
