/*
 * Splash screen that waits for the write-external-storage permission, then after a two-second
 * delay opens the live room list and finishes. checkIfGoToMainPage runs from initUIandEvent and
 * again from onRequestPermissionsResult once the permission is granted. Only a pass that holds the
 * permission creates mHandler and posts the delayed jump, which deInitUIandEvent cancels.
 */
package io.agora.vlive.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import io.agora.vlive.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(SplashActivity.class);

    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initUIandEvent() {
        checkIfGoToMainPage();
    }

    private void checkIfGoToMainPage() {
        // Returns until the permission is held. The request code must match the check in
        // onRequestPermissionsResult, which re-enters here once it is granted.
        if (!checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ConstantApp.PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        mHandler = new Handler(getMainLooper());

        // The 2000 ms delay is how long the splash stays up; the isFinishing check stops the jump
        // if the activity is already closing when the runnable fires.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                forwardToMainPage();
            }
        }, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request code moves on; a denial leaves the splash showing with
        // nothing scheduled.
        if (requestCode == ConstantApp.PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkIfGoToMainPage();
        }
    }

    @Override
    protected void deInitUIandEvent() {
        // mHandler is still null when the permission was never granted. A null token removes every
        // pending runnable, including the delayed jump.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void forwardToMainPage() {
        startActivity(new Intent(SplashActivity.this, LiveRoomListActivity.class));
        // Finishing takes the splash off the back stack, so Back from the room list does not
        // return here.
        finish();
    }
}
