package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache and then broadcasts LOADED; a missing file gives FILE_NOT_FOUND
 * and an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.mivorio.dev842139.app993026.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.writeFile. The map has no listeners yet.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent i) {
        String fileName = i.getStringExtra(EXTRA + "FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered before LOADED goes out: the service looks the map up by name.
                AudioCacheService.registerCache(fileName, readFile(this, fileName));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a status name this version does not know
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", i.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
