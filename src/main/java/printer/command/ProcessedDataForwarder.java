/*
 * Adapts processed-data notifications to a generic callback: each byte array received is wrapped
 * in a one-element list and reported with this forwarder's tag and the code 1.
 */
package printer.command;

import com.galnotra.base.listen.OnCallback;
import com.galnotra.libnative.DFunction;

import java.util.ArrayList;

public final class ProcessedDataForwarder implements DFunction.OnProcessedDataListener {
    public final OnCallback callback;
    public final String tag;

    public ProcessedDataForwarder(OnCallback callback, String tag) {
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void onProcessed(byte[] data) {
        ArrayList out = new ArrayList<>();
        out.add(data);
        callback.onCallback(tag, 1, out);
    }
}
