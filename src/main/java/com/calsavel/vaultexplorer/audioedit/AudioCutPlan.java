/*
 * Describes a cut plan as exactly one of three cases. Supported holds a container and a file
 * extension. Reencode holds only an extension, which defaults to m4a. Unsupported holds a reason
 * string. The sealed permits list fixes these cases, so a switch over a plan needs only these
 * three branches.
 */
package com.calsavel.vaultexplorer.audioedit;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract sealed class AudioCutPlan permits AudioCutPlan.Reencode, AudioCutPlan.Supported, AudioCutPlan.Unsupported {

    public static final class Reencode extends AudioCutPlan {
        private final String extension;

        /**
         * Passes mask 1 to the defaulting constructor, so a Reencode built with no argument gets
         * "m4a".
         */
        public Reencode() {
            this(null, 1, null);
        }

        public Reencode(String extension) {
            super(null);
            this.extension = extension;
        }

        // Falls back to "m4a" when the first bit of mask marks the extension as defaulted.
        public Reencode(String extension, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            this((mask & 1) != 0 ? "m4a" : extension);
        }

        public final String getExtension() {
            return this.extension;
        }
    }

    public static final class Supported extends AudioCutPlan {
        private final AudioContainer container;
        private final String extension;

        public Supported(AudioContainer container, String extension) {
            super(null);
            this.container = container;
            this.extension = extension;
        }

        public final AudioContainer getContainer() {
            return this.container;
        }

        public final String getExtension() {
            return this.extension;
        }
    }

    public static final class Unsupported extends AudioCutPlan {
        private final String reason;

        public Unsupported(String reason) {
            super(null);
            this.reason = reason;
        }

        public final String getReason() {
            return this.reason;
        }
    }

    /**
     * Subclasses reach this private constructor through the marker overload; the null they pass
     * carries no value.
     */
    private AudioCutPlan() {
    }

    public AudioCutPlan(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
