package com.mivorio.dev842139.app993026;

/**
 * The values of a Shoutcast server's status page /7.html, e.g. "3,1,12,100,2,128,Artist - Song":
 * current listeners, stream status (0 when no source is connected), peak listeners, max
 * listeners, unique listeners, bitrate in kbps, then the song title, which may itself hold commas.
 * The tag readers give their LoadCallback the same shape (see TrackMetadata.toLoadResult).
 */
final class LoadResult {

    /** Compared by identity: the screens test result == LoadResult.empty() for "no data". */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the server sends no title. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the comma-separated body of a /7.html page. Returns null when the page does not hold
     * six numbers and a title, as an HTTP server that isn't Shoutcast answers with some other
     * page.
     */
    static LoadResult parse(String page) {
        // The values sit in <body>; dropping every tag leaves only them.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit keeps the commas of the title, which comes last.
        String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
