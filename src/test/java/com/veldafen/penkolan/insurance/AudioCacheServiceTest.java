package com.veldafen.penkolan.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AudioCacheHost host;

    @Before
    public void setUp() {
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    @Test
    public void startAndBindServeItemState() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        AudioCacheController controller = host.service;
        controller.setItemStatus("http://127.0.0.1/a.mp3", Status.QUEUED);
        controller.setItemStatus("http://127.0.0.1/b.mp3", Status.ERROR);
        controller.setItemFlag("http://127.0.0.1/b.mp3", true);
        host.settle();

        List<Intent> changes = host.replies("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheHost.EXTRA + "STATUS"));
        assertEquals("http://127.0.0.1/b.mp3", changes.get(1).getStringExtra(AudioCacheHost.EXTRA + "FILE"));
        assertEquals(Status.ERROR, controller.getItem("http://127.0.0.1/b.mp3").status);
        assertTrue(controller.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(controller.isCached("http://127.0.0.1/a.mp3"));
        assertFalse(controller.hasEntry("http://127.0.0.1/c.mp3"));
    }
}
