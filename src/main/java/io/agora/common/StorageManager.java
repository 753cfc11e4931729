/*
 * Gives the root path of external storage through one shared instance that is created when the
 * class loads.
 */
package io.agora.common;

import android.os.Environment;

/**
 * Where the app keeps its files on external storage. AppUtil.APP_DIRECTORY and the RTC log path
 * in WorkerThread both sit under this root.
 */
public class StorageManager {
    /**
     * Built eagerly with the class, so getInstance needs no locking.
     */
    private static final StorageManager sInstance = new StorageManager();

    public static StorageManager getInstance() {
        return sInstance;
    }

    public String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
