/*
 * Enumerates the special keys that KeySequences turns into chars.
 */
package com.valmenex.terminal;

/**
 * Special keys that send an escape or control sequence to the server.
 */
public enum TerminalKey {
    Key_BackSpace, Key_Enter, Key_Tab, Key_Escape, Key_Up, Key_Down, Key_Right, Key_Left
}
