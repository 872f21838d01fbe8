// Stands in for MediaSessionConnector of ExoPlayer 2.7's mediasession extension (no version of it is served):
// binds a MediaSessionCompat to a Player. The session's play, pause, seek and stop go to the player, its
// play/prepare from URI to the PlaybackPreparer; the player's state, and with a queue navigator the queue and
// the current item's metadata (media URI, duration), go to the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {

    /**
     * Prepares the player for the session's prepare and play-from requests.
     */
    public interface PlaybackPreparer {

        /**
         * The PlaybackStateCompat.ACTION_PREPARE_* and ACTION_PLAY_FROM_* actions supported.
         */
        long getSupportedPrepareActions();

        void onPrepare();

        void onPrepareFromMediaId(String mediaId, Bundle extras);

        void onPrepareFromSearch(String query, Bundle extras);

        void onPrepareFromUri(Uri uri, Bundle extras);

        String[] getCommands();

        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);
    }

    /**
     * The session gets only these five actions plus whatever the preparer declares, whereas the
     * library's connector also offers fast-forward and rewind by default and, with a queue
     * navigator, skipping to the next or previous item.
     */
    private static final long PLAYER_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP;

    private final MediaSessionCompat mediaSession;
    private final PlayerListener playerListener = new PlayerListener();
    private final SessionCallback sessionCallback = new SessionCallback();

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private TimelineQueueNavigator queueNavigator;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setPlayer(Player player, PlaybackPreparer playbackPreparer) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        this.playbackPreparer = playbackPreparer;
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        player.addListener(playerListener);
        mediaSession.setCallback(sessionCallback, new Handler(player.getApplicationLooper()));
        updateQueue();
        updateMetadata();
        updatePlaybackState();
    }

    public void setQueueNavigator(TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        updateQueue();
        updateMetadata();
    }

    private void updateQueue() {
        if (player != null && queueNavigator != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    /**
     * The current window's description as the session's metadata, with the duration once known.
     */
    private void updateMetadata() {
        if (player == null || queueNavigator == null || player.getCurrentTimeline().isEmpty()) {
            return;
        }
        MediaDescriptionCompat description = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // Only the description's media ID, URI and title, plus a known duration, reach the session
        // here, whereas the library's connector also copies the subtitle, description text, icon
        // and extras.
        if (description.getMediaId() != null) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId());
        }
        if (description.getMediaUri() != null) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString());
        }
        if (description.getTitle() != null) {
            metadata.putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle());
        }
        if (player.getDuration() != C.TIME_UNSET) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }
        mediaSession.setMetadata(metadata.build());
    }

    private void updatePlaybackState() {
        long actions = PLAYER_ACTIONS | (playbackPreparer == null ? 0 : playbackPreparer.getSupportedPrepareActions());
        ExoPlaybackException error = player.getPlayerError();
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setBufferedPosition(player.getBufferedPosition())
                .setState(error != null ? PlaybackStateCompat.STATE_ERROR : sessionState(player),
                        player.getCurrentPosition(), player.getPlaybackParameters().speed);
        if (error != null) {
            state.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.getMessage());
        }
        mediaSession.setPlaybackState(state.build());
    }

    private static int sessionState(Player player) {
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private final class PlayerListener implements Player.Listener {

        @Override
        public void onEvents(Player player, Player.Events events) {
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) {
                updateQueue();
            }
            // Metadata goes first, so a client sees the new item before its state.
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                updateMetadata();
            }
            updatePlaybackState();
        }
    }

    /**
     * Only play, pause, seek, stop and prepare or play from a URI are handled, so the session's
     * prepare, prepare or play from a media ID or search, and custom-command requests are dropped
     * in this stub, whereas the library's connector passes them on to the PlaybackPreparer.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            if (player.getPlaybackState() == Player.STATE_IDLE && playbackPreparer != null) {
                playbackPreparer.onPrepare();
            }
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSeekTo(long position) {
            player.seekTo(player.getCurrentWindowIndex(), position);
        }

        @Override
        public void onStop() {
            player.stop();
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (playbackPreparer != null) {
                playbackPreparer.onPrepareFromUri(uri, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (playbackPreparer != null) {
                playbackPreparer.onPrepareFromUri(uri, extras);
                player.setPlayWhenReady(true);
            }
        }
    }
}
