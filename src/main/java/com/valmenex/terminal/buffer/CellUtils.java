/*
 * Packs a char and two colour indexes into one long and unpacks them with shifts and masks.
 */
package com.valmenex.terminal.buffer;

/**
 * A screen cell packed in a long: bits 0-15 hold the char, bits 16-23 the foreground colour index
 * and bits 24-31 the background colour index. Index {@link #DEFAULT_COLOR} means the scheme's own
 * foreground or background.
 */
public final class CellUtils {
    public static final int DEFAULT_COLOR = 0xFF;

    private CellUtils() {
    }

    public static char getChar(long cell) {
        return (char) (cell & 0xFFFF);
    }

    public static int getForeground(long cell) {
        return (int) ((cell >>> 16) & 0xFF);
    }

    public static int getBackground(long cell) {
        return (int) ((cell >>> 24) & 0xFF);
    }

    public static long make(char c, int fg, int bg) {
        // Each part is masked first, so out-of-range values wrap: fg 300 stores 44. Long masks
        // keep bg from sign-extending; make('A', 1, DEFAULT_COLOR) is 0xFF010041.
        return (c & 0xFFFFL) | ((fg & 0xFFL) << 16) | ((bg & 0xFFL) << 24);
    }
}
