/*
 * Holds app-wide helpers for the room service and for files under the app's directory on external
 * storage. The room calls build OkHttp requests against the service URL and enqueue them. They
 * send the user id as its unsigned value and send a password only as an MD5 hex digest. The file
 * helpers copy bundled assets to a temp folder, unpack archives and prune music not listed in
 * resources. They also download a URL to that folder and package or clean log files.
 */
package io.agora.vlive.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import io.agora.common.StorageManager;
import io.agora.vlive.R;
import io.agora.vlive.http.HttpUtil;
import io.agora.vlive.http.UploadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * common application related functions
 */
public class AppUtil {
    private static final Logger log = LoggerFactory.getLogger(AppUtil.class);

    private static final int BUFFER = 4096;

    /**
     * Computed once at class load from the storage manager's card path; every other path in this
     * class is built on it.
     */
    public static final String APP_DIRECTORY = StorageManager.getInstance().getSDCardPath()
            + File.separator + "io.agora.vlive";

    /**
     * Asset names that copyRawFilesToSDCardAndUnzip copies into the temp folder; names ending in
     * .zip are also unpacked into APP_DIRECTORY.
     */
    private static final String[] RAW_FILES = {
            "music.zip"
    };

    /**
     * Returns the MD5 of the string's UTF-8 bytes as lowercase hex, two characters per byte and 32
     * in all. Either unsupported case is rethrown unchecked.
     */
    private static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("device not support MD5");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Huh, UTF-8 should be supported", e);
        }

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking turns the signed byte into 0..255, so a byte of -1 becomes 255 and prints as
            // ff.
            int v = hash[i] & 0xFF;
            // toHexString drops leading zeros, so a byte of 10 would print as a alone; the padding
            // makes it 0a and keeps every byte two characters wide.
            if (v < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(v));
        }

        return hex.toString();
    }

    /**
     * Asks the room service for all rooms asynchronously; the callback receives the response on
     * OkHttp's worker thread, not the caller's.
     */
    public final static void fetchLiveRoomList(
            int uid, OkHttpClient client, Callback callback) {
        // The int uid is widened and masked to its unsigned value, so a uid of -1 is sent as
        // 4294967295.
        final Request request = new Request.Builder()
                .url(HttpUtil.getALBServiceUrl(0) +
                        "/room/getall?uid=" + (((long) uid) & 0xffffffffL))
                .addHeader("HOST", "albservice.example")
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts a create-room form. pwd is added only for a non-empty password, and then only as its
     * MD5 hex.
     */
    public final static void createLiveRoom(int uid, String nickname,
            String name, String password, OkHttpClient client, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("uid", String.valueOf((((long) uid) & 0xffffffffL)))
                .add("nick", nickname)
                .add("name", name);
        if (!TextUtils.isEmpty(password)) {
            builder.add("pwd", md5(password));
        }
        FormBody formBody = builder.build();

        final Request request = new Request.Builder()
                .url(HttpUtil.getALBServiceUrl(0) +
                        "/room/create")
                .post(formBody)
                .addHeader("HOST", "albservice.example")
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same form as createLiveRoom without the nickname, posted to the join endpoint.
     */
    public final static void joinLiveRoom(int uid, String name,
            String password, OkHttpClient client, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("uid", String.valueOf((((long) uid) & 0xffffffffL)))
                .add("name", name);
        if (!TextUtils.isEmpty(password)) {
            builder.add("pwd", md5(password));
        }
        FormBody formBody = builder.build();

        final Request request = new Request.Builder()
                .url(HttpUtil.getALBServiceUrl(0) +
                        "/room/join")
                .post(formBody)
                .addHeader("HOST", "albservice.example")
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts the uid and channel name to the leave endpoint; no password is sent.
     */
    public final static void leaveLiveRoom(int uid, String channelName,
            OkHttpClient client, Callback callback) {

        final FormBody formBody = new FormBody.Builder()
                .add("uid", String.valueOf(((long) uid) & 0xffffffffL))
                .add("name", channelName)
                .build();
        final Request request = new Request.Builder()
                .url(HttpUtil.getALBServiceUrl(0) +
                        "/room/leave")
                .post(formBody)
                .addHeader("HOST", "albservice.example")
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Saves the body fetched from url into the temp folder under outputName and returns the file's
     * absolute path. Any old file there is deleted first, so for a null or non-HTTP(S) url the
     * returned path names a file that does not exist.
     */
    public static String downloadFileAndSaveByUrl(
            OkHttpClient client, String url, String outputName) throws IOException {
        File file = new File(APP_DIRECTORY + File.separator + "temp"
                + File.separator + outputName);
        if (file.exists()) {
            file.delete();
        }

        if (url == null) return file.getAbsolutePath();
        if (!url.regionMatches(true, 0, "http:", 0, 5)
                && !url.regionMatches(true, 0, "https:", 0, 6)) {
            return file.getAbsolutePath();
        }

        Request request = new Request.Builder().url(url)
                .addHeader("Content-Type", "image/*")
                .addHeader("HOST", "albservice.example")
                .build();
        // execute() blocks the calling thread. The body is saved whatever the HTTP status is. The
        // temp directory must already exist. copyRawFilesToSDCardAndUnzip creates it.
        try (Response response = client.newCall(request).execute();
             BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            // writeAll drains the whole body into the file; both the response and the sink close
            // when the block exits, even on failure.
            sink.writeAll(response.body().source());
        }

        return file.getAbsolutePath();
    }

    /**
     * Copies each asset in RAW_FILES into the temp folder, unpacks the zip ones into
     * APP_DIRECTORY, then prunes the music folder. A failed copy is logged and skipped, so one bad
     * asset does not stop the others.
     */
    public static void copyRawFilesToSDCardAndUnzip(Context context) {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();

        File tempDir = new File(APP_DIRECTORY + File.separator + "temp" + File.separator);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        for (String rawName : RAW_FILES) {
            InputStream in = null;
            OutputStream out = null;
            try {
                final File target = new File(tempDir, rawName);
                out = new FileOutputStream(target);
                in = assetManager.open(rawName);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.close();
                out = null;
            } catch (IOException e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
                log.error("copy asset failed " + rawName + " " + Log.getStackTraceString(e));
                continue;
            }

            // Only a fully copied archive is unpacked.
            if (rawName.endsWith(".zip")) {
                // Entries land under APP_DIRECTORY by their own relative names, not in the temp
                // folder.
                unzipFile(tempDir + File.separator + rawName, APP_DIRECTORY);
            }
        }

        // Runs after unpacking, so the files the archive brought in are checked against the
        // resource list.
        removeUnusedAssets(context);
    }

    /**
     * Deletes each entry of the music folder whose exact file name is missing from the
     * music_list_for_mix array. A missing folder or an empty listing leaves nothing to do.
     */
    private static void removeUnusedAssets(Context context) {
        List<String> assetList = Arrays.asList(context.getResources().getStringArray(R.array.music_list_for_mix));

        File musicFolder = new File(APP_DIRECTORY + File.separator + "music");

        if (!musicFolder.exists()) {
            return;
        }

        File[] files = musicFolder.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!assetList.contains(file.getName())) {
                    // A non-empty subdirectory is not removed, since File.delete only deletes
                    // empty directories.
                    file.delete();
                }
            }
        }
    }

    /**
     * Zips the log files into one archive in APP_DIRECTORY and returns its path. It returns null
     * when there is no log to pack or when zipping fails. The archive name carries the OS release,
     * manufacturer, model and device id.
     */
    public static String compressLogs(Context context) {
        String srcPath = APP_DIRECTORY + File.separator + "log";
        String destPath = APP_DIRECTORY + File.separator
                + "Agora_Live_Broadcast-" + Build.VERSION.RELEASE + "-"
                + Build.MANUFACTURER + "-" + Build.MODEL + "-"
                + UploadUtil.getDeviceID(context) + "-942.zip";

        File tmp = new File(APP_DIRECTORY);
        // Only direct children of APP_DIRECTORY are listed, so the music.zip copy under temp
        // survives the cleanup.
        String[] files = tmp.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });
        if (files != null && files.length > 0) {
            // only keep the latest uploaded log
            for (String name : files) {
                File file = new File(APP_DIRECTORY + File.separator + name);
                if (!file.delete()) {
                    log.warn("delete file failed " + APP_DIRECTORY + " " + name);
                }
            }
        }

        tmp = new File(srcPath);
        files = tmp.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("app.") || filename.startsWith("agora-rtc");
            }
        });
        // A missing log folder makes list return null, which is treated the same as an empty
        // folder.
        if (files == null || files.length == 0) {
            return null;
        }

        return zipFiles(destPath, srcPath, files);
    }

    /**
     * Deletes every app.* file in the log folder except app.log itself; app.log.1, for example, is
     * removed while app.log stays, and agora-rtc files are left alone.
     */
    public static void cleanUploadedLogs() {
        String srcPath = APP_DIRECTORY + File.separator + "log";
        File tmp = new File(srcPath);
        String[] files = tmp.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("app.");
            }
        });
        if (files == null || files.length == 0) {
            return;
        }

        for (int i = 0 ; i < files.length ; i++) {
            if (!files[i].equals("app.log")) {
                new File(srcPath + File.separator + files[i]).delete();
            }
        }
    }

    /**
     * Writes each named file from baseDir into zipFileName as a flat entry named by the bare file
     * name. Returns that path, or null after any failure.
     */
    public static String zipFiles(String zipFileName, String baseDir, String[] files) {
        ZipOutputStream out = null;
        BufferedInputStream in = null;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            byte[] buf = new byte[BUFFER];

            for (int i = 0 ; i < files.length ; i++) {
                in = new BufferedInputStream(new FileInputStream(
                        baseDir + File.separator + files[i]), BUFFER);
                out.putNextEntry(new ZipEntry(files[i]));

                int len;
                while ((len = in.read(buf, 0, BUFFER)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
            }

            // The finally block still runs before the caller gets this value, closing the stream
            // and writing the zip's central directory.
            return zipFileName;
        } catch (Exception e) {
            log.error("upload util " + Log.getStackTraceString(e));
            // Removes the partial archive, and the method then falls through to return null.
            new File(zipFileName).delete(); // delete zip file if error occurred
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Extracts every entry of filename under basePath and creates directories as needed. An
     * IOException is printed and stops extraction, leaving the entries already written in place.
     */
    public static void unzipFile(String filename, String basePath) {
        // The separator lets entry names join into valid paths: base /x with entry dir/a.txt gives
        // /x/dir/a.txt.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }

        byte[] buffer = new byte[BUFFER];

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(basePath + ze.getName());

                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    // Parents are created for file entries too, because an archive need not list a
                    // directory entry before its files.
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        int count;
                        while ((count = zis.read(buffer)) > 0) {
                            fout.write(buffer, 0, count);
                        }
                    }
                }

                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
