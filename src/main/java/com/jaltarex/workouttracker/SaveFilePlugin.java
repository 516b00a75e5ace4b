/*
 * Exports text or base64 data to a file the user picks with the system create-document picker.
 * `save` keeps the payload in instance fields, removes it from the call's options and starts the
 * picker. `onDocumentPicked` then takes the payload, handles a cancelled pick or a missing
 * payload, and writes on a new thread, deleting the document if the write fails. The two methods
 * communicate only through pendingData and pendingBase64, so a second `save` before the picker
 * returns replaces the first payload.
 */
package com.jaltarex.workouttracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Native document export via ACTION_CREATE_DOCUMENT.
 *
 * The file body is kept in the plugin and written after the picker returns, on a worker
 * thread, rather than passed along in the Intent.
 */
@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    /**
     * A null value means there is no payload; `onDocumentPicked` always takes it and sets it back
     * to null.
     */
    private String pendingData;
    private boolean pendingBase64;

    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("filename", null);
        String data = call.getString("data", null);
        if (name == null || name.isEmpty() || data == null) {
            call.reject("filename and data are required");
            return;
        }
        String mimeType = call.getString("mimeType", "application/json");
        pendingData = data;
        // Only the exact string "base64" selects decoding; any other value, or none, writes the
        // data as UTF-8 text.
        pendingBase64 = "base64".equals(call.getString("encoding", null));
        // The payload now lives in pendingData; drop it from the call's options.
        call.getData().remove("data");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The callback name must match the method annotated with @ActivityCallback below, or the
        // result will not be routed.
        startActivityForResult(call, intent, "onDocumentPicked");
    }

    @ActivityCallback
    private void onDocumentPicked(PluginCall call, ActivityResult result) {
        // The picker result can arrive with no saved call, and in that case there is nothing to
        // resolve.
        if (call == null) return;
        JSObject ret = new JSObject();
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        String data = pendingData;
        // The field is cleared before any result check, so every path, including a cancelled pick,
        // releases the payload.
        pendingData = null;

        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            // Picker cancelled or returned no document.
            ret.put("saved", false);
            ret.put("cancelled", true);
            call.resolve(ret);
            return;
        }
        // A successful pick with no stored payload means this instance never held the data, but
        // the picker has already created the document.
        if (data == null) {
            // The picked file exists but the payload is gone; remove the empty file.
            try {
                DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
            } catch (Exception ignored) {}
            ret.put("saved", false);
            ret.put("interrupted", true);
            call.resolve(ret);
            return;
        }

        // Decode and write off the main thread.
        // The flag is copied now so the lambda uses the value from this save.
        final boolean base64 = pendingBase64;
        new Thread(() -> {
            // Mode "wt" truncates the file, so if it already held longer content, no old trailing
            // bytes remain after the new data.
            try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException("could not open the chosen file");
                }
                if (base64) {
                    // Invalid base64 makes decode throw, and the catch below then deletes the
                    // document and rejects.
                    out.write(Base64.decode(data, Base64.DEFAULT));
                } else {
                    // Written in 64K chunks through one writer, which keeps a surrogate pair
                    // split across chunks intact.
                    Writer writer = new BufferedWriter(
                        new OutputStreamWriter(out, StandardCharsets.UTF_8), 65536);
                    // With 150 000 chars, the chunks are 65 536, 65 536 and 18 928 chars long.
                    for (int off = 0; off < data.length(); off += 65536) {
                        writer.write(data, off, Math.min(65536, data.length() - off));
                    }
                    // The writer is flushed but not closed; try-with-resources closes `out`, so
                    // buffered characters must be pushed out before that.
                    writer.flush();
                }
                out.flush();
            } catch (Throwable t) {
                // Don't leave a partly written file behind on a failed write.
                try {
                    DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
                } catch (Throwable ignored) {}
                // The call is settled on the worker thread, either with this reject or with the
                // resolve below.
                call.reject("Could not write the file.");
                return;
            }
            ret.put("saved", true);
            call.resolve(ret);
        }).start();
    }
}
