package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME that requested it, when that file is no longer the service's current one.
 * The map registered under that name is updated if there is one, otherwise the file is read; then
 * the file is written. SAVED or ERROR carries all of the request's extras back, AUTOPLAY_INTENT
 * among them. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.mivorio.dev842139.app993026.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent i) {
        String fileName = i.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = i.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readFile(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setPath(key, i.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(i);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
