package com.quavoro.flutter.library.basic.library_basic;

public final class R {
  private R() {}
}
