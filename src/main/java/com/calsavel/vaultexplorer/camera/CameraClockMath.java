package com.calsavel.vaultexplorer.camera;

import kotlin.NoWhenBranchMatchedException;

public final class CameraClockMath {
  public static final long ASSUMED_PIPELINE_LAG_US = 100000L;
  public static final long MAX_SKEW_US = 5000000L;
  public static final CameraClockMath INSTANCE = new CameraClockMath();

  private CameraClockMath() {
  }

  // Picks the clock whose current reading is closest to the frame timestamp.
  public final CameraClock detect(long timestampUs, long elapsedRealtimeUs, long nowUs) {
    long elapsedDiff = Math.abs(elapsedRealtimeUs - timestampUs);
    long monoDiff = Math.abs(nowUs - timestampUs);
    // More than MAX_SKEW_US (5 s) from both clock readings means neither clock matches. On a tie,
    // BOOTTIME is chosen.
    if (Math.min(elapsedDiff, monoDiff) > MAX_SKEW_US) {
      return CameraClock.UNKNOWN;
    } else if (elapsedDiff <= monoDiff) {
      return CameraClock.BOOTTIME;
    } else {
      return CameraClock.MONOTONIC;
    }
  }

  /**
   * Offset to add to a camera timestamp to get boot time. For example, MONOTONIC with elapsed
   * 9,000,000 and now 4,000,000 gives 5,000,000.
   */
  public final long bootToCameraOffsetUs(CameraClock detected, long timestampUs, long elapsedRealtimeUs, long nowUs) {
    switch (detected) {
      case BOOTTIME :
        return 0L;
      case MONOTONIC :
        return elapsedRealtimeUs - nowUs;
      case UNKNOWN :
        // Assumes the frame arrived a fixed pipeline lag after capture.
        return elapsedRealtimeUs - ASSUMED_PIPELINE_LAG_US - timestampUs;
    }
    throw new NoWhenBranchMatchedException();
  }

  /**
   * Frame age in microseconds, floored at 0 when the timestamp is ahead of the clock; UNKNOWN
   * always reports 0.
   */
  public final long lagUs(CameraClock detected, long timestampUs, long elapsedRealtimeUs, long nowUs) {
    switch (detected) {
      case BOOTTIME : {
        long lag = elapsedRealtimeUs - timestampUs;
        return lag < 0L ? 0L : lag;
      }
      case MONOTONIC : {
        long lag = nowUs - timestampUs;
        return lag < 0L ? 0L : lag;
      }
      case UNKNOWN :
        return 0L;
    }
    throw new NoWhenBranchMatchedException();
  }
}
