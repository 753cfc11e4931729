/*
 * Callbacks reporting a transfer's progress, its success with a URL, or failure.
 */
package io.agora.common.http;

public interface DataTransferProgressListener {
    void onProgress(int progress);

    void onSuccess(String url);

    void onFailed();
}
