/*
 * The app's start: a Capacitor bridge activity that registers the two plugins and hands the rest
 * timer's notification buttons to RestTimerPlugin. A launch intent is queued for `consumeActions`,
 * since the page is not loaded yet; a new intent while the app runs goes to the page as an event.
 */
package com.jaltarex.workouttracker;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RestTimerPlugin.class);
        registerPlugin(SaveFilePlugin.class);
        super.onCreate(savedInstanceState);
        RestTimerPlugin.takeAction(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RestTimerPlugin.takeAction(intent, false);
    }
}
