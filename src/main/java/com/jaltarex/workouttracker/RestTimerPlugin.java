/*
 * Shows and clears a countdown notification for a rest timer, and passes the notification's button
 * presses back to JavaScript. `show` turns an absolute end time into an ongoing notification whose
 * chronometer counts down and which removes itself when the time is up. `hide` cancels it early.
 * The buttons relaunch the activity with an action extra, which the static `takeAction` either
 * sends as a "restAction" event through the most recently loaded instance or adds to a static
 * queue that `consumeActions` drains. That instance and the queue are shared across threads, so
 * the queue is guarded by its own lock.
 */
package com.jaltarex.workouttracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Native rest timer for Android.
 *
 * The web side passes the absolute end time to `show`. We post a silent, low-priority ongoing
 * notification whose chronometer counts down to that time.
 *
 * The Skip / +30 s action buttons fire `PendingIntent`s that re-launch the main activity with an
 * action extra; `takeAction` forwards it to JS as a "restAction" event or queues it for
 * `consumeActions`.
 */
@CapacitorPlugin(name = "RestTimer")
public class RestTimerPlugin extends Plugin {

    private static final String CHANNEL_ID = "limelog_rest";
    /**
     * One fixed ID is used for posting and cancelling, so at most one rest notification exists and
     * each `show` replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 7301;
    static final String EXTRA_ACTION = "limelog_rest_action";

    /** Latest loaded instance so the static `takeAction` can route action intents to JS. */
    private static RestTimerPlugin instance;
    /** Actions held until JS collects them via `consumeActions`. */
    private static final List<String> queued = new ArrayList<>();

    @Override
    public void load() {
        // Only the most recent instance is kept, so events go to the bridge that loaded last;
        // until `load` runs, `takeAction` can only queue.
        instance = this;
    }

    @PluginMethod
    public void show(PluginCall call) {
        Object endsAtRaw = call.getData().opt("endsAt");
        // Any other value type, or a missing key, leaves endsAt null and the call is rejected
        // below.
        Long endsAt = (endsAtRaw instanceof Long) ? (Long) endsAtRaw : null;
        String title = call.getString("title", "");
        String skipLabel = call.getString("skipLabel", "Skip");
        String plusLabel = call.getString("plusLabel", "+30 s");

        if (endsAt == null) {
            call.reject("endsAt is required");
            return;
        }
        long remainingMs = endsAt - System.currentTimeMillis();
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        // A time already in the past clears any existing notification and still resolves. For
        // example, endsAt equal to now minus 5 000 gives -5000, so nothing is posted.
        if (remainingMs <= 0) {
            nm.cancel(null, NOTIFICATION_ID);
            call.resolve();
            return;
        }
        ensureChannel(getContext());

        NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(getContext().getApplicationInfo().icon)
            .setContentTitle(title)
            .setWhen(endsAt)
            .setShowWhen(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setTimeoutAfter(remainingMs)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(activityIntent(getContext(), null, 0))
            .addAction(0, skipLabel, activityIntent(getContext(), "skip", 1))
            .addAction(0, plusLabel, activityIntent(getContext(), "plus30", 2));

        try {
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // Posting may be denied without the notification permission.
        }
        // The call resolves even when posting was refused, so the JavaScript side gets no error
        // for a blocked notification.
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        nm.cancel(null, NOTIFICATION_ID);
        call.resolve();
    }

    /** Returns every queued action and clears the queue. */
    @PluginMethod
    public void consumeActions(PluginCall call) {
        JSArray out = new JSArray();
        // `takeAction` may add to the shared list from another thread, so reading and clearing
        // happen under the same lock as those adds.
        synchronized (queued) {
            for (String a : queued) out.put(a);
            queued.clear();
        }
        JSObject result = new JSObject();
        result.put("actions", out);
        call.resolve(result);
    }

    /** Reads the EXTRA_ACTION string off a launch/new intent and dispatches it to JS, or queues it. */
    public static boolean takeAction(Intent intent, boolean queueOnly) {
        if (intent == null) return false;
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action == null) return false;
        // The extra is removed so that reading the same intent again returns null and the action
        // is not delivered twice.
        intent.removeExtra(EXTRA_ACTION);

        // A caller can force queuing with queueOnly, and queuing also happens when no instance has
        // loaded yet.
        if (queueOnly || instance == null) {
            synchronized (queued) {
                queued.add(action);
            }
        } else {
            JSObject data = new JSObject();
            data.put("action", action);
            // The last argument asks Capacitor to keep the event until a listener registers, so it
            // is not lost if JavaScript has not subscribed yet.
            instance.notifyListeners("restAction", data, true);
        }
        return true;
    }

    private static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only once; if it already exists, it is left as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.rest_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private static PendingIntent activityIntent(Context ctx, String action, int reqOffset) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // For tap-the-content-area we don't set EXTRA_ACTION, just launch the activity.
        if (action != null) intent.putExtra(EXTRA_ACTION, action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Offsets 0, 1 and 2 give request codes 7300, 7301 and 7302. Intents that differ only in
        // extras count as equal, so the distinct codes stop FLAG_UPDATE_CURRENT from merging the
        // three buttons into one.
        return PendingIntent.getActivity(ctx, reqOffset + 7300, intent, flags);
    }
}
