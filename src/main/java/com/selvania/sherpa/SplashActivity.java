/*
 * Launch screen that shows the splash layout in portrait for one second. It then moves on to the
 * main screen or, on API 23 and up with any of four permissions missing, to the permissions
 * screen. The delay runs through a Handler message that onDestroy removes. A relaunch from the
 * launcher into an already running task finishes at once.
 */
package com.selvania.sherpa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends Activity {

    private static final int MSG_CONTINUE          = 1234;
    private static final long DELAY                = 1000;

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_CONTINUE:
                	_continue();
                    break;

            }
        }
    };

    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // finish if launched from the launcher while the task is already running.
        if(!isTaskRoot()
            && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
            && getIntent().getAction() != null
            && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // Not being the task root means the app's task already exists, so finishing returns
            // the user to it instead of showing a second splash.
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mHandler.sendEmptyMessageDelayed(MSG_CONTINUE, DELAY);

    }

    @Override
    protected void onDestroy() {

    	// Drops the pending message so _continue cannot start another activity after this one is
    	// gone.
    	mHandler.removeMessages(MSG_CONTINUE);

        super.onDestroy();

    }

    private void _continue() {

        // From API 23 these permissions are granted at run time, so all four must already be
        // granted to skip the permissions screen; below 23 they are granted at install. Each
        // branch finishes the splash so Back does not return to it.
        if(Build.VERSION.SDK_INT > 22) { // check runtime permissions for API 23+
            if(        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    ) {
                startActivity(new Intent(this, MainActivity.class));
                SplashActivity.this.finish();
            }else{
                // permissions not yet granted
                startActivity(new Intent(this, PermissionsActivity.class));
                SplashActivity.this.finish();
            }
        }else{
            startActivity(new Intent(this, MainActivity.class));
            SplashActivity.this.finish();
        }
    }
}
