package com.ralronia.aegis.core.telemetry;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ErrorCodes2 {

  public static final ErrorCodes2 INSTANCE = new ErrorCodes2();

  /**
   * A fixed list of numeric error codes, built once at class load.
   */
  private static final List codes = CollectionsKt.listOf(new Integer[] {1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110});

  private ErrorCodes2() {}

  public final List getCodes() {
    return codes;
  }
}
