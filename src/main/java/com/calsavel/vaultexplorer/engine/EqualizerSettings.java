/*
 * Holds one equalizer configuration: an enabled flag, a preamp, ten band gains in dB and a
 * clipping-prevention flag. The constructor sanitizes every gain, and isBypass tells whether the
 * settings would change the sound at all. The companion builds settings from a loosely typed map,
 * falling back to defaults for missing or mistyped entries, and it also supplies a shared disabled
 * instance.
 */
package com.calsavel.vaultexplorer.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class EqualizerSettings {
    public static final Companion Companion = new Companion();
    private static final int TEN_BANDS = 10;
    /**
     * Because this instance is disabled, isBypass is true; clipping prevention is on, matching the
     * fromMap default.
     */
    private static final EqualizerSettings DISABLED = new EqualizerSettings(false, 0f, new float[TEN_BANDS], true);

    private final boolean enabled;
    private final float preampDb;
    private final float[] bandGainsDb;
    private final boolean preventClipping;

    public EqualizerSettings(boolean enabled, float preampDb, float[] bandGainsDb, boolean preventClipping) {
        this.enabled = enabled;
        this.preventClipping = preventClipping;
        this.preampDb = Companion.sanitize(preampDb);
        // The band array is always ten long: shorter input is padded with 0 dB, extra entries are
        // dropped, and each kept value is sanitized.
        this.bandGainsDb = new float[TEN_BANDS];
        for (int i = 0; i < TEN_BANDS; i++) {
            this.bandGainsDb[i] = i < bandGainsDb.length ? Companion.sanitize(bandGainsDb[i]) : 0f;
        }
    }

    public final float[] getBandGainsDb() {
        return bandGainsDb;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final float getPreampDb() {
        return preampDb;
    }

    public final boolean getPreventClipping() {
        return preventClipping;
    }

    public final boolean isBypass() {
        if (!enabled) return true;
        // The settings stop being a bypass as soon as the preamp or any band reaches
        // NEGLIGIBLE_GAIN_DB in magnitude.
        if (Math.abs(preampDb) >= EqualizerDsp.NEGLIGIBLE_GAIN_DB) return false;
        for (float gain : bandGainsDb) {
            if (Math.abs(gain) >= EqualizerDsp.NEGLIGIBLE_GAIN_DB) return false;
        }
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public final EqualizerSettings getDISABLED() {
            return DISABLED;
        }

        private float sanitize(float value) {
            // NaN becomes 0 dB, and any other value, infinities included, is clamped to plus or
            // minus MAX_GAIN_DB.
            if (Float.isNaN(value)) return 0f;
            return RangesKt.coerceIn(value, -EqualizerDsp.MAX_GAIN_DB, EqualizerDsp.MAX_GAIN_DB);
        }

        /**
         * A null map gives DISABLED. Missing or mistyped entries default to disabled, a 0 dB
         * preamp, ten 0 dB bands and clipping prevention on; for example enabled true with
         * bandGainsDb [3, "x"] yields bands 3 and 0, which the constructor pads to ten.
         */
        public final EqualizerSettings fromMap(Map<?, ?> values) {
            if (values == null) {
                return getDISABLED();
            }

            Object bandValues = values.get("bandGainsDb");
            float[] bands;
            if (bandValues instanceof List) {
                List<?> list = (List<?>) bandValues;
                ArrayList<Float> copy = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                for (Object value : list) {
                    // Non-numeric entries become 0 dB instead of being skipped, so the later bands
                    // keep their positions.
                    Number n = value instanceof Number ? (Number) value : null;
                    copy.add(n != null ? n.floatValue() : 0f);
                }
                bands = new float[copy.size()];
                int i = 0;
                for (Float f : copy) {
                    bands[i++] = f;
                }
            } else {
                bands = new float[TEN_BANDS];
            }

            Object enabledValue = values.get("enabled");
            // Only a real Boolean counts, so a string such as "true" leaves enabled false.
            Boolean enabledBoolean = enabledValue instanceof Boolean ? ((Boolean) enabledValue) : null;
            boolean enabled = enabledBoolean != null ? enabledBoolean : false;

            Object preampValue = values.get("preampDb");
            Number preampNumber = preampValue instanceof Number ? (Number) preampValue : null;
            float preamp = preampNumber != null ? preampNumber.floatValue() : 0f;

            Object preventValue = values.get("preventClipping");
            Boolean preventClippingBoolean = preventValue instanceof Boolean ? ((Boolean) preventValue) : null;
            boolean preventClipping = preventClippingBoolean != null ? preventClippingBoolean : true;

            return new EqualizerSettings(enabled, preamp, bands, preventClipping);
        }
    }
}
