/*
 * Byte-array helpers for frame metadata.
 */
package io.livekit.android.room.framemetadata

/** True when there is no array or it holds no bytes. */
internal fun ByteArray?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()
