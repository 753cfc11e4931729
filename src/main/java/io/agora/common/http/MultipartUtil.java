/*
 * Streams a multipart/form-data POST. The constructor opens the connection, each add call writes
 * its boundary, headers and data at once, and finish() writes the closing boundary, then reads the
 * response and calls the listener. The calls must therefore come in order, with finish() last and
 * once. Upload progress is a percentage of the totalSize passed in, reported only when it rises.
 */
package io.agora.common.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A multipart/form-data POST over HttpURLConnection. The constructor connects, the add methods
 * write parts as they come, and finish() reads the answer. The body goes out in chunks, so the
 * progress reported follows the file bytes actually written.
 */
public class MultipartUtil {
    private static final Logger log = LoggerFactory.getLogger(MultipartUtil.class);

    private static final String LINE_FEED = "\r\n";

    private static final int BUFFER_SIZE = 4096;

    private final String mBoundary;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;

    /**
     * Base of the percentage: the sum of the sizes of all files to be added, given by the caller.
     */
    private final long mTotalSize;
    private final DataTransferProgressListener mListener;

    private long mWrittenSize;
    /**
     * Starts at -1 so that even a first report of 0 is passed on to the listener.
     */
    private int mProgress = -1;

    /**
     * @param totalSize sum of the sizes of the files to be added, the base of the progress
     */
    public MultipartUtil(URL url, long totalSize, DataTransferProgressListener listener) throws IOException {
        mTotalSize = totalSize;
        mListener = listener;

        // Time-based marker that separates the parts. It is also sent in the Content-Type header
        // so the server can find the part breaks.
        mBoundary = "----MultipartBoundary" + System.currentTimeMillis();

        mConnection = (HttpURLConnection) url.openConnection();
        mConnection.setConnectTimeout(10000);
        mConnection.setReadTimeout(30000);
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        // Chunked streaming sends the body as it is written, without buffering it whole or needing
        // a Content-Length, which is what makes progress follow the bytes sent.
        mConnection.setChunkedStreamingMode(BUFFER_SIZE);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

        // connects here, so a host or connect failure surfaces from the constructor
        mOutputStream = mConnection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // One text part: boundary line, disposition with the field name, a UTF-8 text type, a
        // blank line, then the value ended by CRLF.
        writeText("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=UTF-8" + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFileField(String fieldName, File uploadFile) throws IOException {
        // File part header. The blank line at the end separates the headers from the raw file
        // bytes that follow.
        writeText("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);

        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                mOutputStream.write(buffer, 0, read);
                // Flushing after every buffer pushes each chunk out before progress is counted for
                // it.
                mOutputStream.flush();

                mWrittenSize += read;
                // Example: totalSize 10000, after the first 4096-byte read gives 40, then 81, then
                // 100. With totalSize 0 every read reports 100.
                reportProgress(mTotalSize > 0 ? (int) (mWrittenSize * 100 / mTotalSize) : 100);
            }
        } finally {
            in.close();
        }

        // The CRLF after the file bytes ends this part before the next boundary line.
        writeText(LINE_FEED);
    }

    /**
     * Ends the body and reads the answer: on 200 the listener gets onSuccess with the response
     * body, any other status throws HttpException.
     */
    public void finish() throws IOException {
        // The closing boundary carries a trailing "--" to mark the end of the body.
        writeText("--" + mBoundary + "--" + LINE_FEED);
        // The body is closed before getResponseCode, which waits for the server's reply.
        mOutputStream.close();

        try {
            int status = mConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails here with the status attached, before the body
                // is read and before onSuccess.
                throw new HttpException("upload failed " + status + " " + mConnection.getResponseMessage(), status);
            }

            InputStream in = mConnection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }

            // The whole response is collected in memory first, then decoded as UTF-8.
            String response = body.toString("UTF-8");
            log.debug("finish " + status + " " + response);

            // Makes sure the listener sees 100 before onSuccess, even with no file parts.
            reportProgress(100);
            mListener.onSuccess(response);
        } finally {
            // Runs on both success and failure, so the connection is always released once finish()
            // is called.
            mConnection.disconnect();
        }
    }

    private void writeText(String text) throws IOException {
        mOutputStream.write(text.getBytes("UTF-8"));
        mOutputStream.flush();
    }

    private void reportProgress(int progress) {
        // Keeps reports strictly rising, so a repeated percentage (several small reads rounding to
        // the same value) is not sent twice.
        if (progress > mProgress) {
            mProgress = progress;
            mListener.onProgress(progress);
        }
    }
}
