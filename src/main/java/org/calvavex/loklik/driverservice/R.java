package org.calvavex.loklik.driverservice;

public final class R {
    private R() { }
}
