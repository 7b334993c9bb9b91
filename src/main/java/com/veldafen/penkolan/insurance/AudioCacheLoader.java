/*
 * Turns one private app file back into an AudioCacheMap on the IntentService worker thread and
 * reports the outcome by local broadcast. The map goes into AudioCacheService's static registry
 * under the same filename, where the saver and updater look it up later.
 */
package com.veldafen.penkolan.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file extra.FILENAME into a new map and registers it under that name (LOADED).
 * FILE_NOT_FOUND when there is no such file or it was merged away, ERROR when it can't be read.
 * Every reply carries extra.FILENAME and, when it was given, extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
        String reply = "FILE_NOT_FOUND";
        // isNotFound is asked first, so a name already known to be missing never touches storage
        // and keeps the FILE_NOT_FOUND reply.
        if (!AudioCacheService.isNotFound(this, filename)) {
            // A vanished file throws FileNotFoundException and keeps FILE_NOT_FOUND. A short or
            // corrupt file, or a status name that Status.valueOf rejects, gives ERROR.
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
                reply = "LOADED";
            } catch (FileNotFoundException ignore) {
            } catch (IOException | IllegalArgumentException e) {
                reply = "ERROR";
            }
        }
        Intent replyIntent = new Intent("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast." + reply);
        replyIntent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied only when it was sent, so a receiver can tell a plain load
        // from a merge request.
        if (intent.hasExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE"))
            replyIntent.putExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
