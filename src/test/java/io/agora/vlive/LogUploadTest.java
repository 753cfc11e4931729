/*
 * Waits for the app's own log to hold worker output, plants a rotated log beside it, then double
 * taps the version label and records every text the label shows. The zip the server received must
 * contain both files. Afterwards the rotated file must be gone and the live log kept. A second
 * double tap, with the server answering 500, must end in Failed, and the server must have recorded
 * both attempts.
 */
package io.agora.vlive;

import android.Manifest;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.agora.vlive.server.AppServer;
import io.agora.vlive.ui.LiveRoomListActivity;
import io.agora.vlive.util.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static io.agora.vlive.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's log files and their upload by a double tap on the version label.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void doubleTapUploadsTheZippedLogs() throws Exception {
        AppServer server = TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LiveRoomListActivity list = TestSupport.open(LiveRoomListActivity.class, null);

        File logDir = new File(AppUtil.APP_DIRECTORY, "log");
        File appLog = new File(logDir, "app.log");
        // Polls until the log file exists and contains a line mentioning WorkerThread, so there is
        // real content to upload.
        await("the app's log", () -> appLog.exists()
                && new String(Files.readAllBytes(appLog.toPath()), StandardCharsets.UTF_8).contains("WorkerThread"));
        // Named like a rotated log, so the upload must collect more than app.log.
        File rotated = new File(logDir, "app.1.log");
        try (FileWriter w = new FileWriter(rotated)) {
            w.write("older lines\n");
        }

        TextView version = list.findViewById(R.id.app_version);
        List<String> shown = new ArrayList<>();
        // Records every text the label takes, so the order of progress and Done can be checked
        // afterwards rather than only the final state.
        version.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        TestSupport.doubleTap(version);
        // The order check below looks for the literal Done, so it relies on label_done reading
        // Done.
        await("done", () -> shown.contains(list.getString(R.string.label_done)));
        // 100% must appear before Done: [10%, 100%, Done] passes, [Done, 100%] fails.
        assertTrue(shown.toString(), shown.indexOf("100%") >= 0 && shown.indexOf("100%") < shown.indexOf("Done"));

        List<String> names = new ArrayList<>();
        // server.uploads keeps each body it received; the first is read as a zip, and only the
        // entry names are collected.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.uploads.get(0)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.contains("app.log") && names.contains("app.1.log"));
        // The upload deletes rotated logs but keeps the live one.
        assertFalse(rotated.exists());
        assertTrue(appLog.exists());

        // a second double tap uploads again; the server refusing it shows Failed
        server.uploadStatus = 500;
        // This upload also reaches the server, so uploads grows to 2 even though the server
        // refuses it.
        TestSupport.doubleTap(version);
        await("failed", () -> list.getString(R.string.label_failed).equals(TestSupport.text(list, R.id.app_version)));
        assertEquals(2, server.uploads.size());
    }
}
