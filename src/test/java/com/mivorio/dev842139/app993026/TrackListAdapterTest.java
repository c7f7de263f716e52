/*
 * Drives TrackListAdapter through a real RecyclerView in a visible activity, with a four-track
 * playlist loaded from resource arrays. The test reads the laid-out rows for their titles, their
 * descriptions and the state icon of the current track. One Listener serves as both click and
 * context-menu listener and writes into the shared events list, so the last assertion checks the
 * order and the positions together. After each data change the main looper is idled, so layout
 * runs before any row is read.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The playlist rows as a screen shows them, driven through a RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    /**
     * Filled in call order by both listener methods.
     */
    private final List<String> events = new ArrayList<>();

    private class Listener implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
        @Override
        public void onTrackClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            events.add("menu " + position);
            // The menu item's id carries the row position, as the callback received it.
            menu.add(6, position, 0, "info");
        }
    }

    private static View row(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // works only after layout; all four rows fit here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Object mark(RecyclerView recycler, int position) {
        ImageView state = (ImageView) row(recycler, position).findViewById(R.id.track_row_state);
        // A hidden state icon counts as unmarked and gives null; a visible one gives the resource
        // id its drawable was made from.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : null;
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).loadFromResources(activity,
                R.array.Audio550684_track_files, R.array.Audio550684_track_titles,
                R.array.Audio550684_track_descriptions, R.array.Audio550684_track_types).build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        Listener listener = new Listener();
        TrackListAdapter adapter = new TrackListAdapter(activity, listener, listener, null, R.layout.audio_list_row_audio550684);
        recycler.setAdapter(adapter);
        assertEquals(0, adapter.getItemCount());
        // With no playlist, an out-of-range position gives null rather than throwing.
        assertNull(adapter.getItem(0));

        adapter.setPlaylist(playlist);
        // Idling lets the RecyclerView lay out the rows after setPlaylist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, recycler.getChildCount());
        View second = row(recycler, 1);
        assertEquals("Tone B", ((TextView) second.findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("660 Hz, two seconds", ((TextView) second.findViewById(R.id.track_row_description)).getText().toString());
        assertNull(adapter.getItem(4));

        // No current track: no row is marked. Then the current one follows the player's state.
        assertNull(mark(recycler, 0));
        playlist.setCurrentIndex(2);
        // Both a null state and Stopped expect the plain current-track icon; only Playing and
        // Paused change it.
        Object[][] marks = {
                {null, R.drawable.ic_track_current},
                {AudioService.State.Stopped, R.drawable.ic_track_current},
                {AudioService.State.Playing, R.drawable.ic_track_playing},
                {AudioService.State.Paused, R.drawable.ic_track_paused}};
        for (Object[] m : marks) {
            playlist.playerState = (AudioService.State) m[0];
            // playerState is written straight to a field, which tells the adapter nothing, so the
            // rows are rebound by hand.
            adapter.notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the state ("null" for the first case) so a failure shows which
            // case broke.
            assertEquals(String.valueOf(m[0]), m[1], mark(recycler, 2));
            assertNull(mark(recycler, 1));
        }

        // A tap gives the row's position; a long press opens its context menu with it.
        row(recycler, 3).performClick();
        row(recycler, 1).performLongClick();
        assertEquals("[click 3, menu 1]", events.toString());
    }
}
