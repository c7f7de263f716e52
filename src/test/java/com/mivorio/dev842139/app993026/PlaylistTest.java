/*
 * Unit tests of Playlist: stepping with next and previous under each repeat and shuffle mode,
 * isExpandable on resource arrays, a save and reload through PlaylistFile, and PlaylistFile's
 * failed and cancelled states. The lists are built with PlaylistBuilder the way the screens build
 * them. Their asset tracks are named t0.ogg upward, so an index is also the track's number.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A list of n asset tracks t0..t(n-1), built the way a screen builds it. */
    private Playlist list(int n) {
        // The file names also serve as titles and descriptions, since only order and count matter
        // here.
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The builder's name becomes the list id.
        builder.name = "Test/list";
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextFollowsRepeatModeInSequence() {
        Playlist playlist = list(3);
        assertEquals("Test/list", playlist.id);
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);

        // repeat off: the player stops at the end, the user wraps
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // repeat one: the player stays, the user moves on
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 0 but returns true, so the player replays the track.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // repeat all: the player wraps too
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS takes AUTOMATIC from index 2 back to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // previous ignores repeat and wraps from the first track to the last
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // An empty list has nothing to move to, so both directions return false.
        assertFalse(list(0).next(Playlist.AdvanceMode.MANUAL));
        assertFalse(list(0).previous());
    }

    @Test
    public void shuffleStartsAtCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = list(6);
        // Set before shuffle(), because the shuffled order starts at the current track, index 3.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        int[] visited = new int[6];
        // Index 3 is the order's first entry, so the loop records the other five.
        visited[0] = 3;
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
            visited[i] = playlist.getCurrentIndex();
            played.add(visited[i]);
        }
        // Five distinct indexes, none of them 3: each other track plays exactly once.
        assertEquals(5, played.size());
        assertFalse(played.contains(3));
        // the end of the shuffled order is the end of the list
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        // At the end of the order, next returns false and the index does not move.
        assertEquals(visited[5], playlist.getCurrentIndex());

        // previous walks the same order back
        assertTrue(playlist.previous());
        assertEquals(visited[4], playlist.getCurrentIndex());

        // repeat all starts the order again at the track it began with
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the order's last track, ALL_TRACKS goes back to its first track, which is 3.
        playlist.setCurrentIndex(visited[5]);
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());

        // sequential mode keeps the shuffled order but does not use it
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // SEQUENTIAL steps from index 3 to 4 by position, not by the shuffled order.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());

        Playlist other = list(6);
        // other is built the same way but never shuffled, so it counts as the same list but not
        // the same order.
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.hasSameOrder(other));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void isExpandableOnlyWithAFeed() {
        // Expected true for the Audio550702 arrays and false for the Audio550684 arrays.
        assertTrue(Playlist.isExpandable(app, R.array.Audio550702_track_types, R.array.Audio550702_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio550684_track_types, R.array.Audio550684_track_files));
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws IOException {
        // This builder takes the id and title directly, so id and name differ here: id-1 and
        // Test/list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Title");
        builder.name = "Test/list";
        builder.description = "Description";
        builder.imageUrl = "http://localhost:8080/image.png";
        builder.author = "Author";
        builder.artwork = "art.png";
        builder.copyright = "Copyright";
        builder.category = "Category";
        builder.folder = "music";
        builder.ownerClassName = "com.example.Owner";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The stream's null description checks that nulls come back as null, not as text.
        builder.addTracks(new String[]{"a.ogg", "http://localhost:8080/b.mp3", "http://localhost:8080/live"},
                new String[]{"A", "B", "Live"}, new String[]{"Track a", "Track b", null},
                new String[]{"asset", "file", "stream"});
        Playlist saved = builder.build();
        // Set after build to check that item fields added later also survive the file.
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "1999";
        saved.setCurrentIndex(1);

        // The saved timestamp must fall between this moment and the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(app, "round_trip.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round_trip.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertFalse(file.hasFailed() || file.isCancelled());
        // read turns the loaded file contents into a Playlist, using the context.
        Playlist loaded = file.read(app);

        String[] expected = {"id-1", "Test/list", "Title", "Description", "http://localhost:8080/image.png", "Author",
                "art.png", "Copyright", "Category", "music", "com.example.Owner"};
        assertArrayEquals(expected, new String[]{loaded.id, loaded.name, loaded.title, loaded.description,
                loaded.imageUrl, loaded.author, loaded.artwork, loaded.copyright, loaded.category, loaded.folder,
                loaded.ownerClassName});
        assertEquals(Playlist.UpdateMode.AUTOMATIC, loaded.updateMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The list was built with SHUFFLE, so this shows the shuffled order came back along with
        // the tracks.
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(3, loaded.size());
        AudioItem b = loaded.getItem(1);
        assertArrayEquals(new String[]{"http://localhost:8080/b.mp3", "B", "Track b", "Artist", "Album", "1999"},
                new String[]{b.uri, b.title, b.description, b.artist, b.album, b.year});
        assertEquals(AudioItem.TrackType.FILE, b.trackType);
        assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).trackType);
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
        assertNull(loaded.getItem(2).description);
        assertNull(loaded.getItem(2).artist);
    }

    @Test
    public void loadFailsForMissingOrBrokenFileAndStopsWhenCancelled() throws IOException {
        try {
            // A missing file throws FileNotFoundException rather than setting a failed state.
            new Playlist.PlaylistFile().load(app, "missing.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        try {
            broken.load(app, "broken.json");
            fail("a broken file loads");
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Cancelled before loading: load returns without throwing even on the broken file, and
        // leaves timestamp at 0, so nothing was read.
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.load(app, "broken.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0L, cancelled.timestamp);
    }
}
