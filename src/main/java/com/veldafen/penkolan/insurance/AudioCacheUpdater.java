/*
 * Records one finished download in a named cache file on the IntentService worker thread, so the
 * result lands in the file the download was started for even after the current file has changed.
 * It prefers the live registered map, so in-memory holders see the change, and otherwise reads the
 * file. In both cases it edits the map and rewrites the whole file.
 */
package com.veldafen.penkolan.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.veldafen.penkolan.insurance.CacheItem.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Action SET_DOWNLOADED: records extra.KEY as downloaded at extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME (its registered map, else the file) and saves that file. Replies SAVED,
 * or ERROR when the file can't be read or written, with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply broadcast.
        if (!"com.veldafen.penkolan.insurance.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.KEY");
        String reply = "ERROR";
        // Any read, write or parse failure skips reply = SAVED and leaves ERROR; when the read
        // fails, nothing is written.
        try {
            // A registered map is edited in place, so its statusListener and deleteCallback fire.
            // A map read from disk has neither.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.readFrom(in);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.veldafen.penkolan.insurance.extra.PATH"));
            cache.setFlag(key, true);
            // The key ends as downloaded with status DOWNLOADED, whatever it held before.
            cache.setStatus(key, Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            reply = "SAVED";
        } catch (IOException | IllegalArgumentException ignore) {
        }
        Intent replyIntent = new Intent("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast." + reply);
        // putExtras copies the whole started bundle, so the reply carries KEY, PATH and
        // AUDIO_CACHE_FILENAME back to the receiver.
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
