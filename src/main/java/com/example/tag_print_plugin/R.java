package com.example.tag_print_plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
