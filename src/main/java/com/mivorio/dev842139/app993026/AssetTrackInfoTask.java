package com.mivorio.dev842139.app993026;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the AssetFileDescriptor passed to execute, which it
 * closes when done.
 */
final class AssetTrackInfoTask extends TagReaderTask<AssetFileDescriptor> {

    AssetTrackInfoTask(LoadCallback callback) {
        super(callback);
    }

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        try {
            // An asset is a slice of the APK, so the retriever needs its offset and length.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // Closing only frees the descriptor; the tags are read or the error thrown already.
            }
        }
    }
}
