/*
 * Holds fixed integer identifiers for one layout and four views, grouped in nested classes for use
 * as constants.
 */
package com.prirorio.seekbarpreference;

public final class Resources {
    public static final class Layout {
        public static final int dialog_slider = 0x7f03004c;
    }

    /**
     * These are compile-time constants, so callers inline the values and must be recompiled if any
     * value changes.
     */
    public static final class ViewIds {
        public static final int current_value = 0x7f0e011e;
        public static final int max_value = 0x7f0e0120;
        public static final int min_value = 0x7f0e011f;
        public static final int seek_bar = 0x7f0e0121;
    }
}
