/*
 * A ContentObserver whose notifications are dispatched through a Handler on the main looper; each
 * change only writes a debug log line, and it keeps no state.
 */
package printsdk;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Notes changes of the location-providers setting.
 */
public class GpsObserver extends ContentObserver {

    public GpsObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d("GpsObserver", "location providers changed");
    }
}
