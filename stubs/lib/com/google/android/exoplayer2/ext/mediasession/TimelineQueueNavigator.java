// Stands in for TimelineQueueNavigator of ExoPlayer 2.7's mediasession extension (no version of it is served):
// publishes the player's timeline as the media session's queue, each window described by the subclass.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator {

    private final MediaSessionCompat mediaSession;

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

    /**
     * Called by MediaSessionConnector when the player's timeline changes.
     */
    void onTimelineChanged(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // Every window is queued; ExoPlayer's navigator queues at most ten, around the current
        // one.
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, i), i));
        }
        mediaSession.setQueue(queue);
    }
}
