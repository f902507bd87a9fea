/*
 * Groups three callback interfaces: a listener for results, a reporter of flags and status, and a
 * handler that adds int flags.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class SecurityEvents {
    public interface ResultListener {
        void reportEvent(String errorType);

        void touch();

        void attach(Context context);

        boolean isEnabled();

        boolean isBlocked();
    }

    public interface Reporter {
        void reportFlags();

        String describeNow();

        String getStatus();
    }

    public interface FlagHandler {
        void addFlag(int flag);
    }
}
