/*
 * Keeps scrolled-off screen rows in a bounded list, dropping the oldest as new rows arrive; every
 * public method locks the instance.
 */
package com.valmenex.terminal.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollback: rows that scrolled off the top of the screen, oldest first.
 */
public class TerminalBuffer {
    private final List<long[]> lines = new ArrayList<long[]>();
    private int maxLines = 1000;

    /**
     * Sets how many lines are kept; the oldest lines are dropped past the limit.
     */
    public synchronized void setMaxLines(int maxLines) {
        // A negative limit counts as 0, which empties the buffer.
        this.maxLines = Math.max(0, maxLines);
        trim();
    }

    public synchronized int getLineCount() {
        return lines.size();
    }

    /**
     * Line 0 is the oldest kept line.
     */
    public synchronized long[] getLine(int index) {
        return lines.get(index);
    }

    public synchronized void addLine(long[] line) {
        // The array is stored as given, so later changes to it show through getLine.
        lines.add(line);
        trim();
    }

    private void trim() {
        int excess = lines.size() - maxLines;
        if (excess > 0) {
            lines.subList(0, excess).clear();
        }
    }
}
