/*
 * Persists one registered AudioCacheMap to private app storage on the IntentService worker thread,
 * then answers by local broadcast naming the file. Every start first puts the service in the
 * foreground through the static helper, which AudioCacheUpdater calls as well.
 */
package com.veldafen.penkolan.insurance;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under extra.FILENAME to that app file, and
 * replies SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after.
     */
    static void startForeground(Service service) {
        // Posts on the audio_cache channel with a stock download icon. The saver and the updater
        // pass the same NOTIFICATION_ID.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the foreground call is made on each start,
        // before any work is done.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
        String reply = "ERROR";
        // A name with no registered map, such as one never loaded, skips the write and leaves the
        // ERROR reply.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                reply = "SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent replyIntent = new Intent("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast." + reply);
        replyIntent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
