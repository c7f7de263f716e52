/*
 * Checks, with activities built by Robolectric, the home screen's list of screens, the activity a
 * tap on an entry opens, and the up navigation from a web screen back to home.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheTappedOne() {
        // setup takes the activity through create, start and resume, so the list has been filled.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) home.findViewById(R.id.screen_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i).toString());
        int website = titles.indexOf(home.getString(R.string.Website750083_activity_title));
        int facebook = titles.indexOf(home.getString(R.string.Facebook68902_activity_title));
        // Both titles must be listed, with Website750083's ahead of Facebook68902's; on failure
        // the message shows the whole list.
        assertTrue(titles.toString(), website >= 0 && facebook > website);
        assertFalse("the home screen is not its own entry", titles.contains(home.getString(R.string.app_name)));

        // Taps the Facebook entry at its position in the list.
        shadowOf(list).performItemClick(facebook);
        assertEquals(Facebook68902.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAWebScreenReturnsHome() {
        Website750083 screen = Robolectric.buildActivity(Website750083.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The up option must be shown in the action bar.
        assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The home menu item is what the up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the existing home screen instead of stacking a new one on top.
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The web screen finishes itself after sending the up intent.
        assertTrue(screen.isFinishing());
    }
}
