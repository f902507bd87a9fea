package com.quavoro.flutter.plugin.eventtracking.plugin_event_tracking;

public final class R {
  private R() {}
}
