/*
 * Turns a prepare or play request for a URI from the media session into an ExoPlayer media source,
 * and sends auth headers only to the app's own server. The HTTP data source factory is shared with
 * AudioService and keeps default request properties between calls. Each call therefore overwrites
 * or clears them before the source is built. The source's tag is a MediaDescriptionCompat holding
 * the URI, which DescriptionAdapter reads back later.
 */
package com.prilavik.one.audio.services

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.http.getTimeZoneOffset
import com.prilavik.one.utils.SystemUtils

class UriPlaybackPreparer(
    private val player: ExoPlayer,
    private val dataSourceFactory: HttpDataSource.Factory
) : MediaSessionConnector.PlaybackPreparer {

    override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {

        // A null URI returns early and leaves the player's current source in place.
        if (uri == null) return

        // Send the request headers only to the PrilavikOne server, clear them for any other host
        if (uri.host.equals(PrilavikOne.serverHost, true)) {
            // set replaces the whole map at once, so no header from an earlier request lingers.
            // The token is read at each prepare, so a refreshed token is used. The host check
            // ignores case.
            dataSourceFactory.defaultRequestProperties.set(
                hashMapOf(
                    "Authorization" to "Bearer ${SecurityToken.getBinarySecurityToken()}",
                    "UserDeviceType" to "1",
                    "X-Prilavik-MobileClient-Version" to PrilavikOne.versionName,
                    "Content-Type" to "application/json; charset=utf-8",
                    "X-Prilavik-UtcOffset" to getTimeZoneOffset().toString(),
                    "Accept-Language" to SystemUtils.languageTag
                )
            )
        } else {
            // The factory outlives each call, so clearing matters: otherwise a URI on another host
            // would be sent the Authorization header left over from the last server request.
            dataSourceFactory.defaultRequestProperties.clear()
        }

        val extractorsFactory = DefaultExtractorsFactory()

        val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).apply {
            setExtractorsFactory(extractorsFactory)
            // The tag holds only the URI, so the session shows no title or artwork for the item.
            setTag(MediaDescriptionCompat.Builder().setMediaUri(uri).build())
        }.createMediaSource(uri)

        // Preparing with a new source replaces the one before it. The seek then starts at position
        // 0, and whether playback begins depends on playWhenReady.
        player.prepare(mediaSource)
        player.seekTo(0)
    }

    /**
     * No custom commands are supported.
     */
    override fun getCommands(): Array<String>? = null

    /**
     * Only these two URI actions are advertised; prepare, search and media-id requests arrive at
     * the empty methods below and leave the player unchanged.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun onPrepare() {

    }

    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) {

    }

    override fun onPrepareFromSearch(query: String, extras: Bundle?) {

    }

    override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) {

    }
}
