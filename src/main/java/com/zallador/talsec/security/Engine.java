/*
 * A single shared instance runs its registered Runnables in list order on the caller's thread; an
 * exception from one stops the rest.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.List;

public class Engine {
    public static final Engine INSTANCE = new Engine();
    public final List<Runnable> checks = new ArrayList<>();

    public static Engine getInstance() {
        return INSTANCE;
    }

    public synchronized void runChecks() {
        for (Runnable check : checks) {
            check.run();
        }
    }
}
