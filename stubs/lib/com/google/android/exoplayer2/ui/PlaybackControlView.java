// Stands in for PlaybackControlView of ExoPlayer 2.7 (renamed PlayerControlView; gone from the served 2.14.2):
// the served PlayerControlView under the old name, with its VisibilityListener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class PlaybackControlView extends PlayerControlView {

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A PlayerControlView.VisibilityListener, so PlayerView.setControllerVisibilityListener takes it.
     */
    public interface VisibilityListener extends PlayerControlView.VisibilityListener {
    }
}
