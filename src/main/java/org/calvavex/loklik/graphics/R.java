package org.calvavex.loklik.graphics;

public final class R {
    private R() { }
}
