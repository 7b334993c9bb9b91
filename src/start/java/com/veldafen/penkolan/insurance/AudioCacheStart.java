/*
 * Runs the service once from the command line through AudioCacheHost, sending one intent per
 * argument and printing every reply. The store's files and shared_prefs are copied into the app's
 * data directory right after the host starts the service, and copied back after destroy, so state
 * carries from one run to the next. Arguments are handled strictly in order, with a settle between
 * them unless the argument is marked with '+'.
 */
package com.veldafen.penkolan.insurance;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (not a test; see README): mvn -B -q test -Dtest=AudioCacheStart -Dstart.args="...".
 * Arguments: an optional cache filename for setCurrentFile, then intents such as DOWNLOAD=uri,
 * DELETE=uri, SAVE_CACHE=filename, LOAD_CACHE=filename, MERGE=filename (AudioCacheLoader with
 * MERGE_AND_DELETE) and CURRENT=filename (setCurrentFile). Each is sent once what the one before it
 * started has run, or at once when it begins with '+'. The app's files and preferences are kept in
 * start.files (target/start-files) from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    @Test
    public void start() throws Exception {
        // An unset or blank start.args splits into one empty argument, which the checks below
        // skip.
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        File store = new File(System.getProperty("start.files", "target/start-files"));
        AudioCacheHost host = new AudioCacheHost();
        copy(store, host.app.getDataDir());
        host.print = true;
        int first = 0;
        // A first argument without '=' names the current cache file, and the loop starts after it;
        // otherwise every argument is an intent.
        if (!args[0].isEmpty() && !args[0].contains("="))
            host.service.setCurrentFile(args[first++], false);
        for (int i = first; i < args.length; i++) {
            // A leading '+' only skips the settle; the rest of the argument is parsed as usual.
            String arg = args[i].startsWith("+") ? args[i].substring(1) : args[i];
            if (arg.isEmpty())
                continue;
            // Settling first sends each plain argument after everything the previous one started
            // has finished. DOWNLOAD=u DELETE=u deletes after the download, while DOWNLOAD=u
            // +DELETE=u sends both back to back.
            if (!args[i].startsWith("+"))
                host.settle();
            // Splits at the first '=', so the value may itself contain '='.
            String name = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
            // Any other name becomes AudioCache.action.<name>. DOWNLOAD and DELETE carry the value
            // as FROM_URI; every other action carries it as FILENAME.
            if (name.equals("CURRENT"))
                host.service.setCurrentFile(value, false);
            else if (name.equals("MERGE"))
                host.send(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheHost.EXTRA + "FILENAME", value)
                        .putExtra(AudioCacheHost.EXTRA + "MERGE_AND_DELETE", true));
            else
                host.send(host.intent(name).putExtra(AudioCacheHost.EXTRA
                        + (name.equals("DOWNLOAD") || name.equals("DELETE") ? "FROM_URI" : "FILENAME"), value));
        }
        // A final settle lets the last argument's work finish before shutdown.
        host.settle();
        host.destroy();
        copy(host.app.getDataDir(), store);
    }

    /** Replaces the app's files and shared_prefs folders in to with those in from. */
    private static void copy(File from, File to) throws Exception {
        for (String folder : new String[]{"files", "shared_prefs"}) {
            // listFiles returns null for a missing folder, which is treated as empty, as on a
            // first run with no store.
            File[] old = new File(to, folder).listFiles(), files = new File(from, folder).listFiles();
            // Emptying the target first makes it mirror from, so files removed during the run are
            // gone next time too.
            for (File file : (old != null) ? old : new File[0])
                file.delete();
            new File(to, folder).mkdirs();
            for (File file : (files != null) ? files : new File[0])
                Files.copy(file.toPath(), new File(new File(to, folder), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
