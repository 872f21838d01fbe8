// Stands in for ExtractorMediaSource of ExoPlayer 2.7 (gone from the served 2.14.2): its Factory hands on to
// ProgressiveMediaSource.Factory, the tag riding on the MediaItem.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        private Object tag;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Setters still apply after createMediaSource here; ExoPlayer's Factory throws
         * IllegalStateException then.
         */
        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        /**
         * The tag shows as Timeline.Window.tag of the source's window.
         */
        public Factory setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(new MediaItem.Builder().setUri(uri).setTag(tag).build());
        }
    }
}
