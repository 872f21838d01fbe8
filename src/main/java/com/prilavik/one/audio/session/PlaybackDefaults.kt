/*
 * Shared idle defaults used while the session reports nothing: STATE_NONE at position 0 with speed
 * 0, and metadata with an empty media ID and zero duration.
 */
package com.prilavik.one.audio.session

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * "Idle" values for playback state and metadata.
 */
val emptyPlaybackState: PlaybackStateCompat =
    PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()

/**
 * No media URI is set, so a URI read from this metadata is null.
 */
val emptyMetadata: MediaMetadataCompat =
    MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()
