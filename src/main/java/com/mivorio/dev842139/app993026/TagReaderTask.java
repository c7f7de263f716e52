package com.mivorio.dev842139.app993026;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever off the main thread. It serves both callback
 * forms the screens use: a TrackInfoListener gets the TrackMetadata (null when the source can't
 * be read), a LoadCallback gets it as a LoadResult, or onError when the source can't be read.
 * AssetTrackInfoTask and MetadataFetchTask differ only in the source they hand the retriever.
 */
abstract class TagReaderTask<Source> extends AsyncTask<Source, Void, TrackMetadata> implements LoadTask {

    private final LoadCallback loadCallback;
    private final TrackInfoListener listener;
    private RuntimeException error;

    TagReaderTask(LoadCallback callback) {
        loadCallback = callback;
        listener = null;
    }

    TagReaderTask(TrackInfoListener listener) {
        loadCallback = null;
        this.listener = listener;
    }

    /** Throws IllegalArgumentException or another RuntimeException for a source it can't read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are read already; a failed release loses nothing.
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfo(metadata);
        } else if (metadata == null) {
            loadCallback.onError(error);
        } else {
            loadCallback.onResult(metadata.toLoadResult());
        }
    }

    @Override
    protected final void onCancelled() {
        if (loadCallback != null) {
            loadCallback.onCancelled();
        }
    }
}
