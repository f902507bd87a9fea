package com.norsatix.dtf_plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
