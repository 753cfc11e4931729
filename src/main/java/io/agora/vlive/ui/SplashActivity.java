package io.agora.vlive.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import io.agora.vlive.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits until storage permission is held, then opens the room list after 2000 ms and finishes.
 */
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
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int requestCode = 4;

        // Returns until the permission is held. Request code 4 must match the check in
        // onRequestPermissionsResult, which re-enters here once it is granted.
        if (!checkSelfPermission(permission, requestCode)) {
            return;
        }

        mHandler = new Handler(getMainLooper());

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have started finishing during the delay; forwarding then is
                // skipped.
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
        if (requestCode == 4 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkIfGoToMainPage();
        }
    }

    @Override
    protected void deInitUIandEvent() {
        // Drops the pending forward so it cannot fire after teardown. mHandler stays null if
        // permission was never granted.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void forwardToMainPage() {
        startActivity(new Intent(SplashActivity.this, LiveRoomListActivity.class));
        finish();
    }
}
