package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm. The track (an asset
 * under the playlist folder, a local file, or a remote file, which is downloaded) is copied to the
 * shared Ringtones, Notifications or Alarms folder so it outlives the app, added to MediaStore as
 * that kind of sound and made the default one with RingtoneManager. The user is told with a toast
 * and the screens with a RINGTONE_SET or ERROR local broadcast. The work runs on the
 * IntentService's thread because the copy can be a download.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev842139.app993026.SetRingtoneService.ERROR";

    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Toasts need a looper, which the IntentService's worker thread lacks.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri sound = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            toast(getString(doneMessage(type), item.title));
            broadcast(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            // SecurityException: the user took back the write-settings permission.
            e.printStackTrace();
            toast(getString(R.string.set_ringtone_failed, item.title));
            broadcast(ACTION_ERROR);
        }
    }

    /**
     * Copies the track into shared storage as a sound of the given type and returns its
     * MediaStore uri. Since Android 10 MediaStore places the file itself (RELATIVE_PATH) and
     * keeps it hidden (IS_PENDING) until the copy is complete; before that the file is written
     * to the public folder and then registered by its path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(sound));
                } catch (IOException e) {
                    resolver.delete(sound, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, values, null, null);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directory(type));
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
            return sound;
        } finally {
            in.close();
        }
    }

    /**
     * Assets are opened under the playlist folder when one is set, as the screens do, e.g. folder
     * "audio" and uri "a.ogg" open "audio/a.ogg". An http(s) uri is downloaded; anything else is
     * a path or file: uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = item.uri;
            if (folder != null && !"".equals(folder)) {
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        }
        Uri uri = Uri.parse(item.uri);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(uri.getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int doneMessage(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.set_ringtone_done_notification;
            case RingtoneManager.TYPE_ALARM:
                return R.string.set_ringtone_done_alarm;
            default:
                return R.string.set_ringtone_done_ringtone;
        }
    }

    private void toast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The screens register for both actions with category DEFAULT, as for the cache's broadcasts. */
    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
