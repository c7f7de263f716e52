/*
 * Runs SetRingtoneService synchronously on an intent that names an asset in the audio folder and a
 * ringtone type. It then checks the MediaStore row inserted, the bytes copied into it, the system
 * default now set, the toast shown and the local broadcast sent. The shadow content resolver
 * records each insert and hands back a registered output stream for the new row. That lets the
 * copied bytes be compared with the asset read straight from the assets.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the actions received, in order, across all service runs in one test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Registered the way the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String assetName, int type) {
        AudioItem item = new AudioItem(assetName, "Chime", "A short tone", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the intent on the test thread, so no worker thread needs waiting on.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Runs the toast and the local broadcasts posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole asset in 4 KB chunks, giving the bytes the copy must equal.
     */
    private static byte[] asset(Application app) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("audio/chime.ogg")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void setsAnAssetAsRingtoneAndAsAlarm() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // MediaStore rows are numbered from 1 in a fresh test.
        Uri ringtone = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        // Writes the service makes to row 1 land in copied.
        resolver.registerOutputStream(ringtone, copied);

        setAs("chime.ogg", RingtoneManager.TYPE_RINGTONE);

        // The first insert is the ringtone's row.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("chime.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The row holds exactly the asset's bytes.
        assertArrayEquals(asset(app), copied.toByteArray());
        assertEquals("\"Chime\" is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0));

        // The alarm gets row 2, which has no registered stream, so its bytes are not checked.
        setAs("chime.ogg", RingtoneManager.TYPE_ALARM);

        insert = resolver.getInsertStatements().get(1);
        values = insert.getContentValues();
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Environment.DIRECTORY_ALARMS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // assertEquals with false, not assertFalse, fails on a missing value, so the ringtone flag
        // must be present and false.
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("\"Chime\" is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(1));
    }

    @Test
    public void aMissingFileIsReportedAsError() {
        // The asset does not exist, so no row is inserted, an error toast shows and ACTION_ERROR
        // is broadcast.
        setAs("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals("Could not set \"Chime\"", ShadowToast.getTextOfLatestToast());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
    }
}
