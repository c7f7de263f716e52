package com.mivorio.dev842139.app993026;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track as a tag reader found them. A missing tag is an empty string, so the
 * screens can show the fields as they are.
 */
final class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;
    /** "Artist - Title", the way a live stream names its song; either part alone when the other is missing. */
    final String summary;
    /** In kbps, 0 when unknown. */
    final int bitrate;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        summary = artist.length() > 0 && title.length() > 0 ? artist + " - " + title : artist + title;
        String bitsPerSecond = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrate = bitsPerSecond.length() > 0 ? Integer.parseInt(bitsPerSecond) / 1000 : 0;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    /**
     * The shape the screens that take a LoadCallback show: the summary as the song title and the
     * bitrate. A file that could be read counts as online (status 1); it has no listeners.
     * Without either value there is nothing to show, so it is LoadResult.empty().
     */
    LoadResult toLoadResult() {
        if (summary.length() == 0 && bitrate == 0) {
            return LoadResult.empty();
        }
        return new LoadResult(0, 1, 0, 0, 0, bitrate, summary);
    }
}
