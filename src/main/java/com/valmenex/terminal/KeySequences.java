/*
 * Maps each TerminalKey to the chars written to the remote side when it is pressed.
 */
package com.valmenex.terminal;

/**
 * The chars a VT100/xterm terminal sends for each {@link TerminalKey}.
 */
public final class KeySequences {
    private static final char ESC = 0x1b;

    private KeySequences() {
    }

    /**
     * Returns a new array each call, so callers may change it.
     */
    public static char[] getChars(TerminalKey key) {
        // A null key throws NullPointerException from the switch.
        switch (key) {
            case Key_BackSpace:
                return new char[]{0x7f};
            case Key_Enter:
                // Enter sends a carriage return alone, with no line feed.
                return new char[]{'\r'};
            case Key_Tab:
                return new char[]{'\t'};
            case Key_Escape:
                return new char[]{ESC};
            case Key_Up:
                return new char[]{ESC, '[', 'A'};
            case Key_Down:
                return new char[]{ESC, '[', 'B'};
            case Key_Right:
                return new char[]{ESC, '[', 'C'};
            case Key_Left:
                return new char[]{ESC, '[', 'D'};
            default:
                // Keys without a case get an empty array, so nothing is sent for them.
                return new char[0];
        }
    }
}
