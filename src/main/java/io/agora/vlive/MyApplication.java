/*
 * Owns the process-wide WorkerThread. The application instance's lock guards creating, reading and
 * stopping it, so activities that race to start it share the same one.
 */
package io.agora.vlive;

import android.app.Application;

import io.agora.vlive.model.WorkerThread;

/**
 * Holds the one WorkerThread of the process, which every BaseActivity reaches through
 * getWorkerThread().
 */
public class MyApplication extends Application {
    private WorkerThread mWorkerThread;

    /**
     * Creates and starts the worker on the first call and blocks until it is ready; later calls
     * return at once.
     */
    public synchronized void initWorkerThread() {
        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread(getApplicationContext());
            mWorkerThread.start();

            // Blocks the caller until the worker has finished its own setup, so calls made right
            // after initWorkerThread find it ready.
            mWorkerThread.waitForReady();
        }
    }

    /**
     * Null until initWorkerThread() has run.
     */
    public synchronized WorkerThread getWorkerThread() {
        return mWorkerThread;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Same lock as initWorkerThread, so a stop cannot overlap a start.
        synchronized (this) {
            if (mWorkerThread != null) {
                mWorkerThread.exit();
                try {
                    // Waits for the worker's loop to end after exit() before the reference is
                    // dropped.
                    mWorkerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared so that a later initWorkerThread would create a fresh worker.
                mWorkerThread = null;
            }
        }
    }
}
