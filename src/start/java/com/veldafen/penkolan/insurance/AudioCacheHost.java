/*
 * Drives AudioCacheService inside Robolectric, where started services are only recorded, not run.
 * The constructor registers the reply receiver, then creates, starts and binds the service. send
 * and settle pull recorded intents and run them, and replies lists every broadcast in arrival
 * order. Each helper IntentService is built fresh per intent and kept until it stops itself, and
 * settle uses that list plus a quiet period to decide that asynchronous work is done. destroy must
 * come last, because it unregisters the receiver.
 */
package com.veldafen.penkolan.insurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for AudioCacheService under Robolectric: starts and binds it, hands every
 * intent started with startService or startForegroundService to the service (AudioCacheService's
 * one running instance, or a new instance of a helper service), runs the main thread, and keeps
 * every AudioCache.broadcast.* intent it receives.
 */
public class AudioCacheHost {
    static final String REPLY = "com.veldafen.penkolan.insurance.AudioCache.broadcast.";
    static final String EXTRA = "com.veldafen.penkolan.insurance.extra.";
    /**
     * settle returns once 300 ms pass with no helper alive, and fails with IllegalStateException
     * after 60 s.
     */
    private static final long QUIET_MS = 300, TIMEOUT_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to it on the main thread; tests read it after settle.
     */
    final List<Intent> replies = new ArrayList<>();
    final ServiceController<AudioCacheService> serviceController;
    /** What the binder handed over. */
    final AudioCacheService service;
    /**
     * Helper services that have been started and have not yet stopped themselves.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    /**
     * Each start of the running service gets the next id, beginning at 1 for the constructor's
     * START.
     */
    private int startId = 1;
    boolean print;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
            if (print) {
                // Prints the reply name and then each extra with the shared extra prefix removed,
                // for example DOWNLOADED FROM_URI=... TO_PATH=....
                StringBuilder line = new StringBuilder(intent.getAction().substring(REPLY.length()));
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        }
    };

    /** Starts the service with action START and binds it. */
    AudioCacheHost() {
        IntentFilter filter = new IntentFilter();
        // Only these nine AudioCache replies reach the receiver, so a test can look for no others.
        for (String reply : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
                "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(REPLY + reply);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = intent("START");
        // START goes through onCreate and onStartCommand with startId 1 before the bind.
        serviceController = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, startId);
        // onBind is called directly rather than through bindService, and the result is cast to
        // ServiceBinder to get the instance.
        service = (AudioCacheService) ((ServiceBinder<?>) serviceController.get().onBind(start)).getService();
    }

    /** An AudioCache.action.* intent to the service. */
    Intent intent(String action) {
        return new Intent("com.veldafen.penkolan.insurance.AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    /** As a client app sends it. */
    void send(Intent intent) throws Exception {
        app.startService(intent);
        handOn();
    }

    /** Hands every intent started so far to its service. */
    @SuppressWarnings("unchecked")
    private void handOn() throws Exception {
        // getNextStartedService drains the shadow's queue one intent at a time, so intents that
        // services started meanwhile are picked up in the same pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> serviceClass = Class.forName(started.getComponent().getClassName());
            // The one running AudioCacheService gets each later intent as another onStartCommand
            // with a rising startId. Each helper intent gets a new instance, created and started
            // with startId 1.
            if (serviceClass == AudioCacheService.class)
                serviceController.withIntent(started).startCommand(0, ++startId);
            else
                helpers.add(Robolectric.buildService((Class<? extends Service>) serviceClass, started).create().startCommand(0, 1));
        }
    }

    /**
     * Hands on every started intent and runs the main thread until no helper service is left and
     * nothing happened for a while.
     */
    void settle() throws Exception {
        long start = System.currentTimeMillis(), quietSince = start;
        // The loop ends only after QUIET_MS with no helper alive. Each pass runs the main looper,
        // which delivers the queued broadcasts and main-thread callbacks.
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            if (System.currentTimeMillis() - start > TIMEOUT_MS)
                throw new IllegalStateException("still busy after " + TIMEOUT_MS + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            handOn();
            // Iterates a copy because finished helpers are removed inside the loop. A helper that
            // stopped itself is destroyed so its onDestroy runs.
            for (ServiceController<? extends Service> helper : new ArrayList<>(helpers)) {
                if (shadowOf(helper.get()).isStoppedBySelf()) {
                    helper.destroy();
                    helpers.remove(helper);
                }
            }
            // Any live helper restarts the quiet period, so a download still running keeps settle
            // waiting.
            if (!helpers.isEmpty())
                quietSince = System.currentTimeMillis();
            // The short sleep gives worker threads time to progress between passes.
            Thread.sleep(10);
        }
    }

    /** The replies so far with this AudioCache.broadcast action. */
    List<Intent> replies(String reply) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : replies)
            if (intent.getAction().equals(REPLY + reply))
                found.add(intent);
        return found;
    }

    /** Unbinds and destroys the service, then lets what that started finish. */
    void destroy() throws Exception {
        // The receiver is removed only after settle, so replies sent during shutdown are still
        // recorded.
        serviceController.unbind().destroy();
        settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
