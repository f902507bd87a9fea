package io.github.dorvorix.rust.android;

public final class R {
    private R() { }
}
