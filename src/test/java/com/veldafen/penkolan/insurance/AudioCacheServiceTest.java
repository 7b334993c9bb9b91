/*
 * Exercises AudioCacheService end to end under Robolectric through AudioCacheHost. Each test gets
 * a fresh host and, where downloads are needed, a local HttpServer on a free port. Assertions read
 * the recorded AudioCache broadcasts and the bound controller, always after settle, so every
 * helper service has finished. Registered caches are static and files outlive a test, so cache
 * filenames and served URIs are made unique with System.nanoTime.
 */
package com.veldafen.penkolan.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldafen.penkolan.insurance.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only its length is checked. At 40000 bytes it needs at least three 16384-byte reads in
     * FileDownloader.copy.
     */
    private static final byte[] AUDIO = new byte[40000];
    private AudioCacheHost host;
    private HttpServer server;

    /**
     * Serves AUDIO as audio/mpeg on /*.mp3, a text/html page on /*.html, and 404 elsewhere. The
     * base URI it returns ends in a prefix of its own, as the cache directory outlives a test.
     */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path ending in neither .html nor .mp3 gets 404 but still the audio bytes as its
            // body, so a download must fail on the status, not on the content.
            exchange.sendResponseHeaders(path.endsWith(".html") || path.endsWith(".mp3") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "-";
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(AudioCacheHost.EXTRA + name);
    }

    @Before
    public void setUp() {
        // A new host per test starts and binds a fresh service instance.
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() throws Exception {
        // The server stops only after destroy has settled, so work still running during shutdown
        // can reach it.
        host.destroy();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void startAndBindServeItemState() throws Exception {
        // The audio_cache channel, the one AudioCacheSaver posts on, must exist once the service
        // has started.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        AudioCacheController controller = host.service;
        // Setting a status on an unknown URI creates its entry and broadcasts STATUS_CHANGE.
        // setItemFlag sends none, so two changes are expected from these three calls.
        controller.setItemStatus("http://127.0.0.1/a.mp3", Status.QUEUED);
        controller.setItemStatus("http://127.0.0.1/b.mp3", Status.ERROR);
        controller.setItemFlag("http://127.0.0.1/b.mp3", true);
        host.settle();

        List<Intent> changes = host.replies("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheHost.EXTRA + "STATUS"));
        // Changes arrive in call order, naming the URI in the FILE extra.
        assertEquals("http://127.0.0.1/b.mp3", changes.get(1).getStringExtra(AudioCacheHost.EXTRA + "FILE"));
        assertEquals(Status.ERROR, controller.getItem("http://127.0.0.1/b.mp3").status);
        // a.mp3 has an entry but no flag, so it is not cached; c.mp3 was never touched and has no
        // entry at all.
        assertTrue(controller.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(controller.isCached("http://127.0.0.1/a.mp3"));
        assertFalse(controller.hasEntry("http://127.0.0.1/c.mp3"));
    }

    @Test
    public void downloadTwoThenAlreadyInCacheThenDelete() throws Exception {
        String base = serve();
        // One download requested through the controller and one through a DOWNLOAD intent, both
        // run before a single settle.
        host.service.queueDownload(base + "one.mp3");
        host.send(host.intent("DOWNLOAD").putExtra(AudioCacheHost.EXTRA + "FROM_URI", base + "two.mp3"));
        host.settle();

        // Each URI is announced once as DOWNLOADING and once as DOWNLOADED.
        assertEquals(2, host.replies("DOWNLOADING").size());
        List<Intent> downloaded = host.replies("DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (Intent intent : downloaded) {
            assertTrue(host.service.isCached(extra(intent, "FROM_URI")));
            assertEquals(Status.DOWNLOADED, host.service.getItem(extra(intent, "FROM_URI")).status);
            // The file at TO_PATH must hold all 40000 bytes.
            assertEquals(AUDIO.length, new File(extra(intent, "TO_PATH")).length());
        }

        String one = base + "one.mp3", path = host.service.getFilePath(one);
        // Asking again for a cached URI answers ALREADY_IN_CACHE with the existing path and leaves
        // the item READY instead of downloading it.
        host.service.queueDownload(one);
        host.settle();
        assertEquals(path, extra(host.replies("ALREADY_IN_CACHE").get(0), "TO_PATH"));
        assertEquals(Status.READY, host.service.getItem(one).status);

        // DELETE removes the file, clears the flag and reports the old path in DELETED.
        host.send(host.intent("DELETE").putExtra(AudioCacheHost.EXTRA + "FROM_URI", one));
        host.settle();
        assertEquals(path, extra(host.replies("DELETED").get(0), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(one));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        String base = serve();
        // page.html is served with 200 but as text/html; missing gets 404.
        host.service.queueDownload(base + "page.html");
        host.service.queueDownload(base + "missing");
        host.settle();

        // Each ERROR names its URI in FILE, and its message must carry the MIME type or the status
        // code.
        List<Intent> errors = host.replies("ERROR");
        assertEquals(2, errors.size());
        for (Intent error : errors)
            assertTrue(extra(error, "ERROR_MESSAGE").contains(extra(error, "FILE").endsWith("html") ? "text/html" : "404"));
        assertEquals(Status.ERROR, host.service.getItem(base + "missing").status);
        // The rejected HTML leaves nothing at the item's path, and neither URI reaches DOWNLOADED.
        assertFalse(new File(host.service.getFilePath(base + "page.html")).exists());
        assertTrue(host.replies("DOWNLOADED").isEmpty());
    }

    @Test
    public void overwriteDeletesTheReplacedFileAndTakesAFreeName() throws Exception {
        String one = serve() + "one.mp3";
        host.service.queueDownload(one);
        host.settle();
        String oldPath = host.service.getFilePath(one);
        // overwrite true forces a new download although the URI is already cached.
        host.service.download(one, true, false, null);
        host.settle();

        assertEquals(oldPath, extra(host.replies("DELETED").get(0), "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        String newPath = host.service.getFilePath(one);
        // The old file still exists when the new path is chosen, so <nanos>-one.mp3 becomes
        // <nanos>-one-1.mp3. After the path swap the old file is deleted and DELETED reports it.
        assertEquals(oldPath.replace("one.mp3", "one-1.mp3"), newPath);
        assertEquals(AUDIO.length, new File(newPath).length());
    }

    @Test
    public void cacheSavedAfterDownloadsComesBackInANewInstance() throws Exception {
        String base = serve(), filename = "saved-" + System.nanoTime() + ".cache";
        // The cache file does not exist yet when it becomes current.
        host.service.setCurrentFile(filename, false);
        host.service.queueDownload(base + "one.mp3");
        host.settle();
        // The second round repeats one.mp3, which only gives ALREADY_IN_CACHE, and downloads
        // two.mp3. The test expects two SAVED replies in all, the later one naming the current
        // file.
        host.service.queueDownload(base + "one.mp3");
        host.service.queueDownload(base + "two.mp3");
        host.settle();
        assertEquals(1, host.replies("ALREADY_IN_CACHE").size());
        assertEquals(2, host.replies("SAVED").size());
        assertEquals(filename, extra(host.replies("SAVED").get(1), "FILENAME"));

        // With ONLY_IF_CHANGED and nothing changed since the last save, no third SAVED reply may
        // arrive.
        host.send(host.intent("SAVE_CACHE").putExtra(AudioCacheHost.EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(2, host.replies("SAVED").size());
        String path = host.service.getFilePath(base + "two.mp3");
        host.destroy();
        // Dropping the static registration forces the next host to read the file from disk instead
        // of reusing the map.
        AudioCacheService.registerCache(filename, null);

        host = new AudioCacheHost();
        // Making the saved file current triggers a load whose LOADED reply names it. Paths, flags
        // and statuses must survive the round trip.
        host.service.setCurrentFile(filename, false);
        host.settle();
        assertEquals(filename, extra(host.replies("LOADED").get(0), "FILENAME"));
        assertEquals(path, host.service.getFilePath(base + "two.mp3"));
        assertTrue(host.service.isCached(base + "one.mp3"));
        assertEquals(Status.DOWNLOADED, host.service.getItem(base + "two.mp3").status);
    }

    @Test
    public void loadingAMissingOrUnreadableFileGivesError() throws Exception {
        // A single byte is too short for the leading count int, so readFrom fails on it.
        try (OutputStream out = host.app.openFileOutput("unreadable.cache", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        // A missing file and an unreadable one each end in one ERROR reply, and neither gives
        // LOADED.
        host.send(host.intent("LOAD_CACHE").putExtra(AudioCacheHost.EXTRA + "FILENAME", "missing.cache"));
        host.settle();
        host.send(host.intent("LOAD_CACHE").putExtra(AudioCacheHost.EXTRA + "FILENAME", "unreadable.cache"));
        host.settle();
        assertEquals(2, host.replies("ERROR").size());
        assertTrue(host.replies("LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        String current = "current-" + System.nanoTime() + ".cache", other = "other-" + System.nanoTime() + ".cache";
        // Written directly with writeTo, so the other file holds one flagged URI before the merge.
        AudioCacheMap otherMap = new AudioCacheMap(null);
        otherMap.setFlag("http://127.0.0.1/old.mp3", true);
        try (OutputStream out = host.app.openFileOutput(other, Context.MODE_PRIVATE)) {
            otherMap.writeTo(out);
        }
        host.service.setCurrentFile(current, false);
        host.settle();
        // new.mp3 exists only in the current map and must survive the merge.
        host.service.setItemStatus("http://127.0.0.1/new.mp3", Status.QUEUED);
        // The second merge names a file that does not exist; exactly one ERROR reply is expected
        // below.
        for (String filename : new String[]{other, "gone.cache"})
            host.send(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheHost.EXTRA + "FILENAME", filename)
                    .putExtra(AudioCacheHost.EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        // The merged file's entries join the current map; its registration and its file are
        // removed, and both names count as not found afterwards.
        assertEquals(other, extra(host.replies("LOADED").get(0), "FILENAME"));
        assertTrue(host.service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(AudioCacheService.getCache(current).hasEntry("http://127.0.0.1/new.mp3"));
        assertNull(AudioCacheService.getCache(other));
        assertFalse(host.app.getFileStreamPath(other).exists());
        assertTrue(AudioCacheService.isNotFound(host.app, other));
        assertTrue(AudioCacheService.isNotFound(host.app, "gone.cache"));
        assertEquals(1, host.replies("ERROR").size());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedThere() throws Exception {
        String one = serve() + "one.mp3", first = "first-" + System.nanoTime() + ".cache";
        host.service.setCurrentFile(first, false);
        host.settle();
        host.service.queueDownload(one);
        // The current file changes while the download of one.mp3 is still pending.
        host.service.setCurrentFile("second-" + System.nanoTime() + ".cache", false);
        host.settle();

        Intent downloaded = host.replies("DOWNLOADED").get(0);
        assertEquals(one, extra(downloaded, "FROM_URI"));
        // The new current map never saw one.mp3. The first file, read back from disk, holds it as
        // downloaded at the reported path.
        assertFalse(host.service.hasEntry(one));
        try (InputStream in = host.app.openFileInput(first)) {
            AudioCacheMap recorded = AudioCacheMap.readFrom(in);
            assertTrue(recorded.isDownloaded(one));
            assertEquals(extra(downloaded, "TO_PATH"), recorded.getFilePath(one));
        }

        // The map switched to knows the URI too: announced once, not again on the updater's reply.
        String two = one.replace("one.mp3", "two.mp3"), third = "third-" + System.nanoTime() + ".cache";
        AudioCacheMap thirdMap = new AudioCacheMap(null);
        thirdMap.setStatus(two, Status.ERROR);
        // thirdMap is registered before setCurrentFile, so switching finds it in memory rather
        // than loading a file that does not exist.
        AudioCacheService.registerCache(third, thirdMap);
        host.service.queueDownload(two);
        host.service.setCurrentFile(third, false);
        host.settle();
        // The count covers both halves of the test, so the second URI adds exactly one DOWNLOADED
        // reply.
        assertEquals(2, host.replies("DOWNLOADED").size());
        assertEquals(two, extra(host.replies("DOWNLOADED").get(1), "FROM_URI"));
    }
}
