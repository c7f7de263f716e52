/*
 * Checks that the tag-reading tasks read a media source's metadata and hand it to a
 * TrackInfoListener or a LoadCallback. Each test first registers fake tags, or a failure, with
 * Robolectric's ShadowMediaMetadataRetriever for the data source the task will open, and only then
 * runs the task. It then waits in waitFor until the result lands in an AtomicReference. The
 * failure test runs the same missing path through each kind of receiver to show what each one
 * gets.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;


import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagReaderTaskTest {

    /**
     * Registered and executed under the same string, since the shadow keys its metadata by the
     * data source built from it.
     */
    private static final String REMOTE = "http://localhost:8080/audio/song.mp3";

    /**
     * The load test expects a bitrate of 128 from the 128000 given here, so the value reaches
     * LoadResult divided by 1000.
     */
    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
    }

    /**
     * Each pass idles the main looper so results posted back from the task's worker thread get
     * delivered, then sleeps 10 ms so the worker can progress; at the 10 second deadline it
     * returns quietly and the caller's assertion fails instead.
     */
    private static void waitFor(AtomicReference<?> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (value.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A listener that records its metadata, or a marker object when it was given null. */
    private static TrackInfoListener recordTo(final AtomicReference<Object> got) {
        // A real null would leave the reference empty, and waitFor would spin to its deadline, so
        // null is recorded as the string "null".
        return metadata -> got.set(metadata != null ? metadata : "null");
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.ogg");
        // The source is built from the same descriptor, start offset and length the task gets from
        // the asset; a different offset or length would find no registered tags.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        AtomicReference<Object> got = new AtomicReference<>();

        new AssetTrackInfoTask(recordTo(got)).execute(asset);
        waitFor(got);

        TrackMetadata metadata = (TrackMetadata) got.get();
        assertEquals("Chime", metadata.title);
        assertEquals("Mivorio", metadata.artist);
        assertEquals("Tones", metadata.album);
        assertEquals("2024", metadata.year);
        assertEquals("Bell", metadata.genre);
        // The summary is the artist and the title joined by " - ".
        assertEquals("Mivorio - Chime", metadata.summary);
    }

    @Test
    public void givesTheTagsOfAUriToALoadCallbackAsALoadResult() throws Exception {
        addTags(DataSource.toDataSource(REMOTE));
        final AtomicReference<LoadResult> got = new AtomicReference<>();

        // MetadataFetchTask also takes a TrackInfoListener, so the cast picks the LoadCallback
        // form, with got::set as its onResult.
        new MetadataFetchTask((LoadCallback) got::set).execute(REMOTE);
        waitFor(got);

        assertEquals("Mivorio - Chime", got.get().getSongTitle());
        assertEquals(128, got.get().bitrate);
        assertEquals(1, got.get().status);
    }

    @Test
    public void anUnreadableSourceGivesNullOrTheError() throws Exception {
        String missing = "/sdcard/Music/missing.mp3";
        IllegalArgumentException failure = new IllegalArgumentException("couldn't open");
        // From here on the shadow throws this exception for the missing path instead of returning
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), failure);

        AtomicReference<Object> tags = new AtomicReference<>();
        new MetadataFetchTask(recordTo(tags)).execute(missing);
        waitFor(tags);
        assertEquals("null", tags.get());

        final AtomicReference<Exception> error = new AtomicReference<>();
        new MetadataFetchTask(new LoadCallback() {
            @Override
            public void onResult(LoadResult result) {
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
            }
        }).execute(missing);
        waitFor(error);
        // assertSame shows the task passes on the very exception the retriever threw, not a
        // wrapper.
        assertSame(failure, error.get());

        // A callback that takes only results still hears the end of the load.
        AtomicReference<LoadResult> result = new AtomicReference<>();
        new MetadataFetchTask((LoadCallback) result::set).execute(missing);
        waitFor(result);
        // assertSame needs LoadResult.empty() to return one shared instance, so this fresh call
        // matches what the task delivered.
        assertSame(LoadResult.empty(), result.get());
    }
}
