/*
 * Downloads one URI to one file per started intent on the IntentService worker thread and reports
 * each stage by a local broadcast whose action suffix names the stage. onHandleIntent checks the
 * target file, the HTTP status and the MIME type. copy then streams the body while throttling
 * progress broadcasts. Every failure, thrown from either method, ends in one ERROR reply.
 */
package com.veldafen.penkolan.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches extra.FROM_URI into extra.TO_PATH on its worker thread. Every reply carries the extras it
 * was started with: DOWNLOADING, PROGRESS (extra.PROGRESS_BYTES, extra.TOTAL_BYTES), then
 * DOWNLOADED, or ERROR with extra.ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    /**
     * At most one PROGRESS broadcast per 250 ms, plus one when the byte count reaches the
     * announced length.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.veldafen.penkolan.insurance.extra.TO_PATH"));
        try {
            // Without OVERWRITE, an existing target is an error before any network traffic, and
            // DOWNLOADING is never sent.
            if (file.exists() && !intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.OVERWRITE", false))
                throw new IOException(file + " exists");
            reply(intent, "DOWNLOADING");
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode performs the request. Any 4xx or 5xx status ends in ERROR with
                // the code in the message, as the test's 404 case expects.
                if (http.getResponseCode() >= 400)
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            // Parameters and case are stripped before comparing: text/html; charset=utf-8 becomes
            // text/html. A missing content type becomes an empty string, which is rejected only if
            // the list holds one.
            mimeType = (mimeType == null) ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.veldafen.penkolan.insurance.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            copy(intent, connection, file);
            reply(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so unexpected failures also give an ERROR reply.
            // The message goes on a fresh intent and the started extras are merged after it, so
            // the ERROR reply carries every started extra too.
            Intent error = new Intent().putExtra("com.veldafen.penkolan.insurance.extra.ERROR_MESSAGE", e.getMessage());
            reply(error.putExtras(intent), "ERROR");
        }
    }

    /**
     * A copy that fails leaves no partial file behind.
     */
    private void copy(Intent intent, URLConnection connection, File file) throws IOException {
        // getContentLengthLong returns -1 when the length is unknown. Then done never equals
        // total, and only the time rule sends progress.
        long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always qualifies. For the test's
                // 40000-byte body, progress goes out after the first read and again when done
                // reaches 40000, with more in between only if 250 ms pass.
                if ((now - lastProgress >= PROGRESS_INTERVAL_MS) || (done == total)) {
                    lastProgress = now;
                    // Copying the started intent carries all its extras; reply then takes only
                    // those extras, not the action.
                    Intent progress = new Intent(intent)
                            .putExtra("com.veldafen.penkolan.insurance.extra.PROGRESS_BYTES", done)
                            .putExtra("com.veldafen.penkolan.insurance.extra.TOTAL_BYTES", total);
                    reply(progress, "PROGRESS");
                }
            }
        } catch (IOException | RuntimeException e) {
            // The partial target is removed on any read or write failure, then the same exception
            // is rethrown to onHandleIntent's ERROR handling.
            file.delete();
            throw e;
        }
    }

    private void reply(Intent extras, String reply) {
        Intent intent = new Intent("com.veldafen.penkolan.insurance.FileDownloader.broadcast." + reply);
        // putExtras(Intent) copies only the extras, so each broadcast keeps its own action
        // whatever the source intent's action was.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
