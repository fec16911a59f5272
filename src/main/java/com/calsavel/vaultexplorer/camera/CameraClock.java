package com.calsavel.vaultexplorer.camera;

import unnamed.EnumEntryList;
import unnamed.EnumEntryLists;

/**
 * Which clock a camera frame timestamp appears to follow; UNKNOWN when no clock is close.
 */
public enum CameraClock {
  BOOTTIME,
  MONOTONIC,
  UNKNOWN;

  private static final EnumEntryList entries = EnumEntryLists.of(values());

  public static EnumEntryList getEntries() {
    return entries;
  }
}
