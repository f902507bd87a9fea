/*
 * Shows the same activity_lock_screen layout as LockScreenActivity and logs its start, without
 * lock-screen window flags or a close handler.
 */
package com.quavoro.loklik;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationTaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        Log.d(getPackageName(), "启动NotificationTaskActivity");
    }
}
