/*
 * Holds one fixed list of eight integer error codes, shared through the singleton INSTANCE and
 * returned by getCodes.
 */
package com.ralronia.aegis.core.telemetry;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class RetryableErrorCodes {

  public static final RetryableErrorCodes INSTANCE = new RetryableErrorCodes();

  private static final List codes = CollectionsKt.listOf(new Integer[] {1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110});

  private RetryableErrorCodes() {}

  public final List getCodes() {
    return codes;
  }
}
