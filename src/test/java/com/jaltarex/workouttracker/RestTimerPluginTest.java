/*
 * Drives RestTimer.show and hide through the bridge, as the page would, and inspects the
 * notification Robolectric records under id 7301. The checks cover the notification's form: title,
 * a chronometer counting down to endsAt, ongoing, silent, its channel and two buttons. They also
 * cover hide removing it, custom button labels, a past endsAt, and the error for a missing endsAt.
 */
package com.jaltarex.workouttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTimerPluginTest {

    private final Page page = new Page(null);
    private final NotificationManager nm =
        (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void showPostsASilentCountdown() throws Exception {
        long endsAt = System.currentTimeMillis() + 90000;
        assertTrue(page.show("1", endsAt, "").getBoolean("success"));
        Notification n = page.notification();
        assertEquals("Rest", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(endsAt, n.when);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Some time passes between computing endsAt and the plugin handling show, so the timeout
        // falls a little under the full 90000 ms but should never exceed it.
        assertTrue(n.getTimeoutAfter() > 80000 && n.getTimeoutAfter() <= 90000);
        assertNull(n.sound);
        assertEquals("Rest timer", nm.getNotificationChannel("limelog_rest").getName());
        assertEquals("limelog_rest", n.getChannelId());
        assertEquals("Skip", n.actions[0].title);
        assertEquals("+30 s", n.actions[1].title);
    }

    @Test
    public void hideRemovesTheNotification() throws Exception {
        page.show("1", System.currentTimeMillis() + 60000, "");
        page.post(Page.message("2", "RestTimer", "hide", "{}"));
        assertTrue(page.answer("2").getBoolean("success"));
        assertNull(page.notification());
    }

    @Test
    public void showRules() throws Exception {
        page.show("1", System.currentTimeMillis() + 60000, ",\"skipLabel\":\"Weiter\",\"plusLabel\":\"+30 Sek.\"");
        Notification n = page.notification();
        assertEquals("Weiter", n.actions[0].title);
        assertEquals("+30 Sek.", n.actions[1].title);

        // A past endsAt still answers success but leaves no notification at id 7301, so the one
        // posted by the call before is gone as well.
        assertTrue(page.show("2", System.currentTimeMillis() - 5000, "").getBoolean("success"));
        assertNull(page.notification());

        // Without endsAt the call is rejected with an error in place of data.
        page.post(Page.message("3", "RestTimer", "show", "{\"title\":\"Rest\"}"));
        assertEquals("endsAt is required", page.answer("3").getJSONObject("error").getString("message"));
    }
}
