/*
 * The example that starts the app: `mvn -q test -Dtest=PageExample [-Dmessages=FILE]`. It launches
 * MainActivity under Robolectric and, playing the web page, posts each line of FILE (one message a
 * line, as native-bridge.js posts it; NOW+N stands for the time N ms from now) to the bridge, and
 * prints what comes back, then the rest notification, if one is posted. Without FILE it posts
 * sample-messages.txt beside this class.
 */
package com.jaltarex.workouttracker;

import android.app.Notification;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("messages");
        InputStream in = file != null ? Files.newInputStream(Paths.get(file))
            : PageExample.class.getResourceAsStream("sample-messages.txt");
        Page page = new Page(null);
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (line.isBlank()) continue;
            long now = System.currentTimeMillis();
            line = Pattern.compile("NOW\\+(\\d+)").matcher(line)
                .replaceAll(m -> String.valueOf(now + Long.parseLong(m.group(1))));
            System.out.println("page -> " + line);
            page.post(line);
            String answer = page.answerJs(new JSONObject(line).getString("callbackId"), 1000);
            System.out.println("page <- " + (answer != null ? answer : "(no answer yet)"));
        }
        Notification n = page.notification();
        if (n != null) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " ["
                + n.actions[0].title + "] [" + n.actions[1].title + "] counting down to " + n.when);
        }
    }
}
