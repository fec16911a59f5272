/*
 * Names the three clocks a camera frame timestamp may follow, and keeps a cached list of the
 * entries.
 */
package com.calsavel.vaultexplorer.camera;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CameraClock {
  BOOTTIME,
  MONOTONIC,
  UNKNOWN;

  private static final EnumEntries<CameraClock> entries = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<CameraClock> getEntries() {
    return entries;
  }
}
