package com.jaltarex.workouttracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part as native-bridge.js does: launches MainActivity, hands the page's JSON
 * messages to the bridge's "androidBridge" interface and reads back what the bridge evaluates on
 * the WebView.
 */
class Page {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private String seen;

    Page(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }

    /** Posts one message and waits until the plugin thread has handled it. */
    void post(String message) throws InterruptedException {
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(message);
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** The next answer or event the bridge sends for that callbackId, or null after `waitMs`. */
    String answerJs(String callbackId, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView().getLastEvaluatedJavascript();
            if (js != null && js != seen && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                seen = js;
                return js;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    JSONObject answer(String callbackId) throws Exception {
        String js = answerJs(callbackId, 5000);
        return js == null ? null : new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    /** Posts RestTimer.show to `endsAt` with the title "Rest" and `moreOptions`; returns the answer. */
    JSONObject show(String callbackId, long endsAt, String moreOptions) throws Exception {
        post(message(callbackId, "RestTimer", "show", "{\"endsAt\":" + endsAt + ",\"title\":\"Rest\"" + moreOptions + "}"));
        return answer(callbackId);
    }

    /** The rest notification now posted, or null. */
    Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(7301);
    }

    static String message(String callbackId, String pluginId, String methodName, String options) {
        return "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}";
    }
}
