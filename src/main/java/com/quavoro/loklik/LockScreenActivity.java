/*
 * Shows the activity_lock_screen layout in a window that can appear over the lock screen, turns
 * the display on and keeps it on until the user taps to close.
 */
package com.quavoro.loklik;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class LockScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a view with id finishThis, or setting its click listener below
        // fails on a null view.
        setContentView(R.layout.activity_lock_screen);

        // 允许Activity显示在锁屏界面上，点亮并保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Log.d(getPackageName(), "启动LockScreenActivity");
        // 点击关闭
        findViewById(R.id.finishThis).setOnClickListener(v -> {
            finish();
        });
    }
}
