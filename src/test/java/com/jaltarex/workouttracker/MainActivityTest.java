/*
 * Launches MainActivity under Robolectric through Page and reads the bridge's replies to check
 * that both plugins load. It also checks that a rest-notification button reaches the page by two
 * paths: as a restAction event when the activity is already running, or queued for consumeActions
 * when it comes in the launch intent.
 */
package com.jaltarex.workouttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Shows the rest notification and returns the intent behind its button `index`. */
    static Intent buttonIntent(Page page, int index) throws Exception {
        page.show("9", System.currentTimeMillis() + 60000, "");
        // The shadow hands back the Intent saved inside the action's PendingIntent, so a test can
        // deliver that tap itself.
        return shadowOf(page.notification().actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void startsWithBothPluginsLoaded() {
        Page page = new Page(null);
        assertNotNull(page.activity.getBridge().getPlugin("RestTimer").getInstance());
        assertNotNull(page.activity.getBridge().getPlugin("SaveFile").getInstance());
    }

    @Test
    public void buttonWhileRunningReachesTheListener() throws Exception {
        Page page = new Page(null);
        // The listener must be registered first, because the event is answered on callbackId "1",
        // the id of this addListener call.
        page.post(Page.message("1", "RestTimer", "addListener", "{\"eventName\":\"restAction\"}"));
        // Button 0 is Skip, and newIntent drives onNewIntent on the running activity, so the event
        // is expected at once.
        page.controller.newIntent(buttonIntent(page, 0));
        JSONObject event = page.answer("1");
        assertEquals("skip", event.getJSONObject("data").getString("action"));
    }

    @Test
    public void buttonAtLaunchIsQueuedForConsumeActions() throws Exception {
        Intent plus30 = buttonIntent(new Page(null), 1);
        Page page = new Page(plus30);
        page.post(Page.message("2", "RestTimer", "consumeActions", "{}"));
        assertEquals("[\"plus30\"]", page.answer("2").getJSONObject("data").getJSONArray("actions").toString());
        // The second call returns an empty list, which shows that consumeActions drains the queue
        // and does not just read it.
        page.post(Page.message("3", "RestTimer", "consumeActions", "{}"));
        assertEquals("[]", page.answer("3").getJSONObject("data").getJSONArray("actions").toString());
    }
}
