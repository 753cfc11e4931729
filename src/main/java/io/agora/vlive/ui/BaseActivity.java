/*
 * Shared base for the app's screens. Subclasses fill in initUIandEvent and deInitUIandEvent. The
 * helpers reach the engine, its config, event handler, HTTP client and video settings through the
 * application's WorkerThread, and also cover toasts, permission requests and the soft keyboard.
 */
package io.agora.vlive.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.agora.common.Constant;
import io.agora.common.CurrentVideoSettings;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.vlive.MyApplication;
import io.agora.vlive.R;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.model.MyEngineEventHandler;
import io.agora.vlive.model.WorkerThread;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every screen. A subclass sets its layout in onCreate (and calls
 * MyApplication.initWorkerThread() there if it needs the worker); initUIandEvent() runs after
 * that, from onPostCreate, and deInitUIandEvent() on destroy.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(BaseActivity.class);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate, so setContentView has run and the worker is started
        // before initUIandEvent looks up views or the engine.
        super.onPostCreate(savedInstanceState);

        initUIandEvent();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the subclass can still reach its views and the worker
        // while releasing them.
        deInitUIandEvent();

        super.onDestroy();
    }

    protected abstract void initUIandEvent();

    protected abstract void deInitUIandEvent();

    /**
     * Null on screens that never started the worker.
     */
    protected final WorkerThread worker() {
        // Goes through the application each time, so every screen shares the one worker.
        return ((MyApplication) getApplication()).getWorkerThread();
    }

    protected final EngineConfig config() {
        // Like the other accessors below, this goes through worker(), so it works only after
        // initWorkerThread has run.
        return worker().getEngineConfig();
    }

    protected final MyEngineEventHandler event() {
        return worker().eventHandler();
    }

    protected final OkHttpClient http() {
        return worker().mHttpClient;
    }

    protected final CurrentVideoSettings vSettings() {
        return worker().mVideoSettings;
    }

    protected final RtcEngine rtcEngine() {
        return worker().getRtcEngine();
    }

    /**
     * Shows the app's version name on the app_version label.
     */
    protected void initVersionInfo() {
        String version;
        try {
            // Flags 0 asks for the basic package info only, which is enough for versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("initVersionInfo " + e);
            return;
        }

        ((TextView) findViewById(R.id.app_version)).setText(version);
    }

    /**
     * Default profile (the same index 11 EngineConfig starts from) with the engine's frame rate,
     * bit rate and audio quality.
     */
    protected void initVideoSettings() {
        CurrentVideoSettings settings = vSettings();
        // Writes into the worker's shared settings object, so every screen that reads vSettings()
        // sees these values. Index 11 is the 640x360 entry.
        settings.mProfile = Constant.VIDEO_PROFILE_SET_LIST.get(11);
        settings.mFrameRate = config().mMaxFps;
        settings.mBitRate = config().mMaxBitrate;
        settings.mIsHighQualityAudio = config().mIsHighQualityAudio;
    }

    /**
     * May be called from any thread; the toast is shown on the UI thread.
     */
    protected final void showShortToast(final String msg) {
        // runOnUiThread runs the toast at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected final void showLongToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * True if the permission is held; otherwise it is requested with requestCode and the answer
     * comes to onRequestPermissionsResult.
     */
    protected boolean checkSelfPermission(String permission, int requestCode) {
        return checkPermissions(new String[]{permission}, requestCode);
    }

    /**
     * A broadcaster (role 1) needs camera and microphone, asked with request code 3; an audience
     * member needs nothing more.
     */
    protected boolean checkSelfPermissions(int clientRole) {
        // Any other role returns true without asking for anything.
        if (clientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            return checkBroadcasterPermissions(false);
        }
        return true;
    }

    /**
     * Audio only asks for the microphone with request code 2, video for camera and microphone
     * with request code 3 (camera first, the result the callers look at).
     */
    protected boolean checkBroadcasterPermissions(boolean audioOnly) {
        if (audioOnly) {
            return checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    ConstantApp.PERMISSION_REQ_ID_RECORD_AUDIO);
        }
        return checkPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                ConstantApp.PERMISSION_REQ_ID_CAMERA);
    }

    private boolean checkPermissions(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            // Returns false at the first permission missing, and asks for the whole array, granted
            // ones included. The caller then waits for onRequestPermissionsResult with
            // requestCode.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // all of them are asked again, so grantResults keep the order given here
                log.debug("checkPermissions request " + permission + " " + requestCode);
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return false;
            }
        }

        // Reached only when every permission is already held, in which case nothing is asked.
        return true;
    }

    protected boolean isPkgInstalled(String pkg) {
        try {
            // Flags 0 is enough to find the package; a missing one throws NameNotFoundException,
            // which means false.
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void openIME(EditText v) {
        // The keyboard shows only for the view that has focus, so focus is taken first.
        v.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void closeIME(EditText v) {
        v.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the view's window token, so the keyboard closes for that window whichever
        // view holds focus.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
