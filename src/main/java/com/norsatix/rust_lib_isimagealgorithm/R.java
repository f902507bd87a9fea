package com.norsatix.rust_lib_isimagealgorithm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
