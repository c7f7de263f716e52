package com.mivorio.dev842139.app993026;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a remote (http) or local (path or file:) track, its uri passed to execute.
 */
final class MetadataFetchTask extends TagReaderTask<String> {

    MetadataFetchTask(LoadCallback callback) {
        super(callback);
    }

    MetadataFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Opens a path or file: uri as a file and any other scheme through the media framework.
        retriever.setDataSource(uri);
    }
}
