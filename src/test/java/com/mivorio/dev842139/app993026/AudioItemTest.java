/*
 * Checks that an AudioItem put into a Bundle, written to a Parcel and read back comes out as a
 * separate object with every field kept.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void parcelKeepsEveryField() {
        AudioItem item = new AudioItem("http://localhost:8080/b.mp3", "B", "Track b", AudioItem.TrackType.FILE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";

        // the way a screen keeps it across recreation
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start, so reading begins where writing began.
        parcel.setDataPosition(0);
        // The class loader is passed so the bundle can create the AudioItem it holds.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem copy = (AudioItem) restored.getParcelable("GettingTrackInfo");

        // A different object that still matches the original.
        assertTrue(copy != item && copy.matches(item));
        assertEquals("Track b", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
        assertEquals(AudioItem.TrackType.FILE, copy.trackType);
    }
}
