package com.mivorio.dev842139.app993026;

/**
 * Receives the tags a tag reader (AssetTrackInfoTask, MetadataFetchTask) found, on the main
 * thread.
 */
interface TrackInfoListener {

    /**
     * metadata is null when the source could not be read; missing tags are empty strings.
     */
    void onTrackInfo(TrackMetadata metadata);
}
