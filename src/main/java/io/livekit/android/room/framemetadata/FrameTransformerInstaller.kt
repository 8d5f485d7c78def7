/*
 * Holds the FrameTransformerFactory through which frame transformers are installed on tracks.
 */
package io.livekit.android.room.framemetadata

import javax.inject.Inject

class FrameTransformerInstaller @Inject constructor(
    internal val factory: FrameTransformerFactory,
)
