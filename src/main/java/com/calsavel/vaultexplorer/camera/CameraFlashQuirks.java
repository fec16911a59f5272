/*
 * Decides for each device model whether to fake the flash with the torch, and whether to avoid the
 * automatic-flash exposure mode. The model is Build.MODEL upper-cased in Locale.US. It is matched
 * exactly against fixed sets, or by its start against the two prefix lists. The lens facing, read
 * from the camera characteristics, limits some sets to back or front lenses only. The object holds
 * no mutable state, and every query reads the model afresh.
 */
package com.calsavel.vaultexplorer.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class CameraFlashQuirks {
  public static final CameraFlashQuirks INSTANCE = new CameraFlashQuirks();
  private static final Set<String> flashNeverFiresModels;
  private static final Set<String> flashNeverFiresFrontModels;
  private static final Set<String> washedOutModels;
  private static final Set<String> hangsWithFlashModels;
  /**
   * These entries are matched as prefixes, not whole models, so a model that starts with an entry
   * matches whatever follows it.
   */
  private static final List<String> tooSlowModelPrefixes;
  private static final List<String> ultraWideUnderexposedPrefixes;
  private static final Set<String> autoFlashFailsFrontModels;
  private static final Set<String> autoFlashCrashModels;

  static {
    flashNeverFiresModels = SetsKt.setOf(new String[] { "ITEL W6004", "SM-J700M" });
    flashNeverFiresFrontModels = SetsKt.setOf(new String[] { "SM-J700F", "SM-J710F" });
    washedOutModels = SetsKt.setOf(new String[] {
         "SM-G9300"
        , "SM-G930R"
        , "SM-G930A"
        , "SM-G930V"
        , "SM-G930T"
        , "SM-G930U"
        , "SM-G930P"
        , "SM-SC02H"
        , "SM-SCV33"
        , "SM-G9350"
        , "SM-G935R"
        , "SM-G935A"
        , "SM-G935V"
        , "SM-G935T"
        , "SM-G935U"
        , "SM-G935P" });
    hangsWithFlashModels = SetsKt.setOf(new String[] {
         "SM-N9200"
        , "SM-N9208"
        , "SAMSUNG-SM-N920A"
        , "SM-N920C"
        , "SM-N920F"
        , "SM-N920G"
        , "SM-N920I"
        , "SM-N920K"
        , "SM-N920L"
        , "SM-N920P"
        , "SM-N920R4"
        , "SM-N920R6"
        , "SM-N920R7"
        , "SM-N920S"
        , "SM-N920T"
        , "SM-N920V"
        , "SM-N920W8"
        , "SM-N920X"
        , "SM-J510FN"
        , "VIVO 1610" });
    tooSlowModelPrefixes = CollectionsKt.listOf(new String[] { "PIXEL 3A"
        , "PIXEL 4", "PIXEL 5", "SM-A320", "MOTO G(20)", "ITEL L6006", "RMX3231" });
    ultraWideUnderexposedPrefixes = CollectionsKt.listOf("SM-S921");
    autoFlashFailsFrontModels = SetsKt.setOf(new String[] { "SM-J700F", "SM-J710F", "SM-J700M" });
    autoFlashCrashModels = SetsKt.setOf(new String[] {
         "SM-A3000"
        , "SM-A3009"
        , "SM-A300F"
        , "SM-A300FU"
        , "SM-A300G"
        , "SM-A300H"
        , "SM-A300M"
        , "SM-A300X"
        , "SM-A300XU"
        , "SM-A300XZ"
        , "SM-A300Y"
        , "SM-A300YZ"
        , "SM-J510FN"
        , "5059X" });
  }

  private CameraFlashQuirks() {
  }

  /**
   * Locale.US makes the upper-casing give the same result whatever the device language is. This
   * lets the upper-case entries match a model that the system reports in any letter case.
   */
  private final String getModel() {
    return Build.MODEL.toUpperCase(Locale.US);
  }

  /**
   * Returns true in four cases: the model is in the facing-independent set, a front lens is in the
   * front set, or a back lens is in one of the two back sets. After that, only back lenses go on
   * to the prefix lists. The too-slow prefixes are always tried, and the ultra-wide prefixes only
   * when ultraWide is true. For example, a model in the ultra-wide list returns true on a back
   * ultra-wide lens, but false on the main back lens.
   */
  public final boolean shouldUseTorchAsFlash(CameraCharacteristics chars, boolean ultraWide) {
    Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
    // A missing value counts as neither back nor front, so only the facing-independent set can
    // match.
    boolean isBack = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    // When LENS_FACING is missing, the lens counts as neither back nor front, so only
    // flashNeverFiresModels can match.
    boolean isFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    String model = this.getModel();
    if (flashNeverFiresModels.contains(model)
        || isFront && flashNeverFiresFrontModels.contains(model)
        || isBack && washedOutModels.contains(model)
        || isBack && hangsWithFlashModels.contains(model)) {
        return true;
    } else if (isBack) {
      for (String prefix : tooSlowModelPrefixes) {
        // The comparison is case-sensitive, which works because both the model and the prefixes
        // are upper case.
        if (StringsKt.startsWith(model, prefix, false)) {
          return true;
        }
      }
      // Only ultra-wide lenses go on to the ultra-wide prefix list.
      if (!isBack || !ultraWide) {
        return false;
      } else {
        for (String prefix : ultraWideUnderexposedPrefixes) {
          if (StringsKt.startsWith(model, prefix, false)) {
            return true;
          }
        }
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Depends on the model alone and never looks at a lens. It is therefore true for every camera of
   * a matching model, whatever its facing or focal length.
   */
  public final boolean torchAsFlashAllowsAePrecapture() {
    for (String prefix : ultraWideUnderexposedPrefixes) {
      if (StringsKt.startsWith(this.getModel(), prefix, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The crash set applies to every lens. The front-only set applies only when LENS_FACING is
   * present and equal to front. So when facing is null, the result is true only for models in the
   * crash set.
   */
  public final boolean shouldAvoidAutoFlashAeMode(CameraCharacteristics chars) {
    String model = this.getModel();
    if (autoFlashCrashModels.contains(model)) {
      return true;
    } else {
      Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && autoFlashFailsFrontModels.contains(model);
    }
  }
}
