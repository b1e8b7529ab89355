/*
 * Maps each terminal type to the string sent to the server.
 */
package com.valmenex.terminal.transport.common.types;

/**
 * The terminal type announced to the server.
 */
public enum TerminalType {
    xterm("xterm"),
    xterm_256color("xterm-256color"),
    vt100("vt100"),
    vt220("vt220"),
    linux("linux");

    private final String name;

    TerminalType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown names give xterm.
     */
    public static TerminalType fromName(String name) {
        for (TerminalType type : values()) {
            // Matches on that string, so "xterm-256color" is found, while "xterm_256color" and
            // null give xterm.
            if (type.name.equals(name)) {
                return type;
            }
        }
        return xterm;
    }
}
