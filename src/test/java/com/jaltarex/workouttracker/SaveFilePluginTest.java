/*
 * Checks SaveFile.save end to end. Each case posts the message, catches the document picker
 * started for a result, answers it with a temp file's Uri as the system would, then reads the
 * bridge's reply and the file's contents. The cases are text with a MIME type and title, base64
 * stored as bytes, a cancelled pick, missing fields, bad base64 and text longer than 65 536 chars.
 */
package com.jaltarex.workouttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {

    private final Page page = new Page(null);
    /**
     * A new empty temp file for each test instance, so an empty written() after a cancel means
     * nothing was written.
     */
    private final File file;
    /**
     * The last picker intent, kept so tests can check its action, type and title.
     */
    private Intent picker;

    public SaveFilePluginTest() throws Exception {
        file = File.createTempFile("export", ".json");
        file.deleteOnExit();
    }

    /** Saves with these options and answers the picker as the system would, with `file` picked. */
    private JSONObject save(String options, int resultCode) throws Exception {
        page.post(Page.message("1", "SaveFile", "save", options));
        ShadowActivity activity = shadowOf(page.activity);
        // The picker is taken off Robolectric's list of started activities, and receiveResult
        // sends the result back for that same intent so it matches the pending request.
        picker = activity.getNextStartedActivityForResult().intent;
        // The data Uri is set even for RESULT_CANCELED, so the cancel test shows the plugin goes
        // by the result code and not by whether a Uri is present.
        activity.receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(file)));
        return page.answer("1");
    }

    private String written() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savesTextWhereThePickerSays() throws Exception {
        JSONObject answer = save("{\"filename\":\"log.csv\",\"data\":\"a;b ü\",\"mimeType\":\"text/csv\"}", Activity.RESULT_OK);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertEquals("log.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(answer.getJSONObject("data").getBoolean("saved"));
        // The non-ASCII ü reads back intact under UTF-8 decoding, so the text was stored as UTF-8.
        assertEquals("a;b ü", written());
    }

    @Test
    public void savesBase64AsBytes() throws Exception {
        JSONObject answer = save("{\"filename\":\"a.bin\",\"data\":\"aGVsbG8=\",\"encoding\":\"base64\"}", Activity.RESULT_OK);
        assertTrue(answer.getJSONObject("data").getBoolean("saved"));
        assertEquals("hello", written());
    }

    @Test
    public void cancelledPickSavesNothing() throws Exception {
        JSONObject data = save("{\"filename\":\"a.json\",\"data\":\"{}\"}", Activity.RESULT_CANCELED).getJSONObject("data");
        assertFalse(data.getBoolean("saved"));
        assertTrue(data.getBoolean("cancelled"));
        assertEquals("", written());
    }

    @Test
    public void saveRules() throws Exception {
        // Each missing field is refused before any picker opens, so post and answer suffice here
        // without save().
        page.post(Page.message("2", "SaveFile", "save", "{\"data\":\"x\"}"));
        assertEquals("filename and data are required", page.answer("2").getJSONObject("error").getString("message"));
        page.post(Page.message("3", "SaveFile", "save", "{\"filename\":\"a.json\"}"));
        assertEquals("filename and data are required", page.answer("3").getJSONObject("error").getString("message"));

        // This goes through save(), which requires a started picker, so bad base64 fails only once
        // the write is tried.
        JSONObject bad = save("{\"filename\":\"a.bin\",\"data\":\"not base64!\",\"encoding\":\"base64\"}", Activity.RESULT_OK);
        assertEquals("Could not write the file.", bad.getJSONObject("error").getString("message"));

        // A surrogate pair split by the first 65 536-char chunk boundary.
        String text = "a".repeat(65535) + "\uD83D\uDCAA" + "b".repeat(84000);
        // 65 535 a's, a two-char emoji and 84 000 b's make 149 537 chars, and the exact match
        // shows no char at the boundary was lost or broken.
        assertTrue(save("{\"filename\":\"a.txt\",\"data\":\"" + text + "\"}", Activity.RESULT_OK)
            .getJSONObject("data").getBoolean("saved"));
        assertEquals(text, written());
    }
}
