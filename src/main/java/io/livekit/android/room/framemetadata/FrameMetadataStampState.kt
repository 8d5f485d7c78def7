/*
 * Decides what metadata each outgoing frame carries. Until arm supplies options, stamp returns
 * frames unchanged. Once armed, it fills a default timestamp and frame id where they are zero,
 * lets the optional provider adjust the result, and builds a new frame only when the metadata
 * changed. Clocks are injected as functions so the time mapping can be driven by fixed values.
 * Fields are volatile. The frame-id counter is the only read-modify-write, and it has its own
 * lock.
 */
package io.livekit.android.room.framemetadata

import android.os.SystemClock
import io.livekit.android.room.track.FrameMetadata
import io.livekit.android.room.track.FrameMetadataProvider
import io.livekit.android.room.track.FrameMetadataPublishOptions
import io.livekit.android.room.track.toRtc
import io.livekit.android.room.track.toSdk
import io.livekit.android.util.LKLog
import livekit.org.webrtc.VideoFrame
import kotlin.math.abs

/**
 * Per-track stamping state driven by [FrameMetadataPublishOptions], held by
 * [io.livekit.android.room.track.LocalVideoTrack].
 *
 * Method calls are thread safe (volatile reads).
 */
class FrameMetadataStampState(
    private val monotonicNanos: () -> Long = { System.nanoTime() },
    private val bootTimeNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() },
    private val wallTimeMillis: () -> Long = { System.currentTimeMillis() },
    initialFrameId: Long = 1L,
) {
    // Null means disarmed.
    @Volatile
    private var options: FrameMetadataPublishOptions? = null

    // Set on the first provider failure so that later failures are not logged.
    @Volatile
    private var loggedProviderError = false

    /**
     * Supplies or adjusts the metadata of each frame after the [options] defaults are filled in.
     */
    @Volatile
    var provider: FrameMetadataProvider? = null

    /** Next media frame id. Read and increment under [frameIdLock]. */
    private var nextFrameId = initialFrameId

    // Used only by takeFrameId, so id allocation never waits on any other lock.
    private val frameIdLock = Any()

    /** Is a set of features to stamp armed on the track. */
    val isArmed: Boolean get() = options != null

    fun arm(options: FrameMetadataPublishOptions) {
        this.options = options
    }

    fun disarm() {
        options = null
    }

    /**
     * Returns [frame] with the armed defaults, then any [provider] values, applied.
     *
     * The user timestamp defaults to the frame's capture time on the wall clock in microseconds,
     * and the frame id to an incrementing counter.
     *
     * A frame whose metadata does not change is returned as-is.
     */
    fun stamp(frame: VideoFrame): VideoFrame {
        // Read once into a local, so a disarm during stamp does not affect this frame.
        val options = this.options ?: return frame

        val existing: FrameMetadata? = frame.frameMetadata?.toSdk()
        // existing is kept apart from base so frameWith can tell whether anything changed.
        val base = existing ?: FrameMetadata()

        // The defaults are filled in first, so the provider sees them.
        val result = applyProvider(frame, fillDefaults(frame, options, base))
        return frameWith(frame, existing, result)
    }

    private fun fillDefaults(
        frame: VideoFrame,
        options: FrameMetadataPublishOptions,
        base: FrameMetadata,
    ): FrameMetadata = base.copy(
        userTimestampUs = when {
            // Zero means unset. Example: with options.timestamp on, a frame already carrying a
            // nonzero userTimestampUs keeps it, and one with 0 gets the clock-mapped value.
            options.timestamp && base.userTimestampUs == 0L -> defaultTimestampUs(frame)
            else -> base.userTimestampUs
        },
        frameId = when {
            // An id is taken only when needed, so frames that bring their own id do not advance
            // the counter.
            options.frameId && base.frameId == 0L -> takeFrameId()
            else -> base.frameId
        },
    )

    private fun applyProvider(frame: VideoFrame, base: FrameMetadata): FrameMetadata {
        val provider = provider ?: return base

        return try {
            // A null result from the provider keeps the defaults.
            provider.provide(frame, base) ?: base
        } catch (e: Exception) {
            if (!loggedProviderError) {
                loggedProviderError = true
                LKLog.w(e) { "FrameMetadataProvider threw; sending the values it was given. Logged once." }
            }
            // On failure the frame goes out with the defaults filled in, without the provider's
            // changes.
            base
        }
    }

    /**
     * Returns [frame] unchanged when [result] equals the metadata it came with; otherwise a new
     * frame carrying [result], or carrying no metadata when [result] is empty.
     */
    private fun frameWith(frame: VideoFrame, existing: FrameMetadata?, result: FrameMetadata): VideoFrame {
        // Metadata counts as empty when both numbers are zero and userData is null or empty.
        val storable = result.userTimestampUs != 0L || result.frameId != 0L || !result.userData.isNullOrEmpty()
        // Nothing to add and nothing to strip.
        if (!storable && existing == null) {
            return frame
        }
        if (!storable) {
            // Rebuilds the frame on the same buffer, rotation and timestamp but without metadata,
            // dropping what it arrived with.
            return VideoFrame(frame.buffer, frame.rotation, frame.timestampNs)
        }
        // Equal metadata needs no new frame.
        if (result == existing) {
            return frame
        }
        return VideoFrame(frame.buffer, frame.rotation, frame.timestampNs, result.toRtc())
    }

    /**
     * The capture timestamp mapped onto the wall clock, in microseconds and never negative.
     *
     * The capture clock is taken to be whichever of [bootTimeNanos] and [monotonicNanos] reads
     * nearer to the frame's timestamp.
     */
    private fun defaultTimestampUs(frame: VideoFrame): Long {
        val capture = frame.timestampNs
        val monotonic = monotonicNanos()
        val boot = bootTimeNanos()
        // Example: capture 5_000_000_000, monotonic 5_010_000_000 and boot 9_000_000_000 give gaps
        // of 10 ms and 4 s, so the monotonic clock is chosen.
        val clockNow = if (abs(boot - capture) < abs(monotonic - capture)) boot else monotonic
        // Shifts the wall time back by the frame's age. Continuing the example with wall 2_000 ms:
        // (5_000_000_000 + 2_000_000_000 − 5_010_000_000) / 1000 = 1_990_000 µs.
        val us = (capture + wallTimeMillis() * 1_000_000L - clockNow) / 1000L
        // A negative result becomes 0, which frameWith treats as unset.
        return if (us > 0L) us else 0L
    }

    /** Takes the current id and advances it, wrapping at [MAX_FRAME_ID] instead of overflowing. */
    private fun takeFrameId(): Long = synchronized(frameIdLock) {
        val current = nextFrameId
        // Example: at MAX_FRAME_ID the call returns MAX_FRAME_ID and the next call returns 1.
        nextFrameId = if (current < MAX_FRAME_ID) current + 1 else 1L
        current
    }

    companion object {
        /** The largest frame id; ids wrap back to 1 after it. */
        const val MAX_FRAME_ID: Long = 0xFFFFFFFFL
    }
}
