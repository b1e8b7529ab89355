/*
 * Turns a stream of decoded chars into a fixed grid of cells. append passes each char through a
 * small state machine (text, ESC, ESC intermediate, CSI, string); the char either prints, runs a
 * C0 control, or collects CSI parameters in params until the final byte acts on them. Printing and
 * line feeds move the cursor with a deferred wrap, and a line feed on the last row scrolls the
 * grid, handing its top row to the buffer. The object's own lock guards all screen and cursor
 * state, and readers can take the same lock by synchronizing on the emulator.
 */
package com.valmenex.terminal.emulator;

import android.graphics.Point;

import com.valmenex.terminal.buffer.CellUtils;
import com.valmenex.terminal.buffer.TerminalBuffer;
import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.completion.Screen;

import java.util.Arrays;

/**
 * A small VT100/xterm screen model. Server output is fed to {@link #append}; the visible cells are
 * kept as rows of {@link CellUtils} cells and rows that scroll off the top go to the
 * {@link TerminalBuffer}. Escape sequences that are not handled are consumed without output.
 */
public class TerminalEmulator implements Screen {
    /**
     * Parser states kept in state. Each char is dispatched on the state the previous char left
     * behind, which is what lets a sequence span several append calls.
     */
    private static final int STATE_TEXT = 0;
    private static final int STATE_ESC = 1;
    /** ESC followed by an intermediate byte, e.g. ESC ( B; waits for the final byte. */
    private static final int STATE_ESC_INTERMEDIATE = 2;
    private static final int STATE_CSI = 3;
    /** OSC, DCS and similar strings, ended by BEL or ESC \. */
    private static final int STATE_STRING = 4;
    /**
     * Entered on ESC inside a string; the next char decides whether the string ends.
     */
    private static final int STATE_STRING_ESC = 5;

    private static final char ESC = 0x1b;
    private static final int DEFAULT = CellUtils.DEFAULT_COLOR;
    /**
     * Number of params slots. Separators past the last slot are ignored, so later digits keep
     * adding to the last parameter.
     */
    private static final int MAX_PARAMS = 16;

    private final TerminalBuffer buffer;
    private ColorScheme scheme;
    private final int columns;
    private final int rows;
    /**
     * One long[] per row, each columns cells wide. When the screen scrolls, rows are replaced
     * rather than cleared.
     */
    private long[][] screen;
    /**
     * Cursor column and row, both zero-based; every move keeps them inside the grid.
     */
    private int cursorX;
    private int cursorY;
    /** Set after a char was written in the last column; the next printable char wraps first. */
    private boolean wrapPending;
    /**
     * Current colours from SGR, given to printed cells; bg also goes to every cell cleared by
     * fill.
     */
    private int fg = DEFAULT;
    private int bg = DEFAULT;

    private int state = STATE_TEXT;
    private final int[] params = new int[MAX_PARAMS];
    /**
     * Index of the parameter being read now; every slot up to this index counts as given.
     */
    private int paramIndex;
    /** The CSI had a private marker or intermediate byte; it is consumed without effect. */
    private boolean ignoreCsi;

    /**
     * Called after every append, outside the lock, on the thread that appended.
     */
    private Runnable updateListener;

    public TerminalEmulator(int columns, int rows, ColorScheme scheme, TerminalBuffer buffer) {
        this.columns = columns;
        this.rows = rows;
        this.scheme = scheme;
        this.buffer = buffer;
        // Rows are built only here, so the grid never changes size. bg still holds DEFAULT at this
        // point, so the first rows are blank with default colours.
        screen = new long[rows][];
        for (int i = 0; i < rows; i++) {
            screen[i] = blankRow(columns);
        }
    }

    /**
     * Processes decoded server output. A sequence split across calls is continued on the next
     * call. The update listener runs afterwards.
     */
    public void append(char[] data, int offset, int length) {
        // The lock covers only the parsing. The listener runs after the lock is released, so a
        // reader waiting on the lock, such as a draw, is not held up by the listener.
        synchronized (this) {
            for (int i = offset; i < offset + length; i++) {
                process(data[i]);
            }
        }
        Runnable listener = updateListener;
        if (listener != null) {
            listener.run();
        }
    }

    public void setUpdateListener(Runnable listener) {
        this.updateListener = listener;
    }

    public synchronized void applyColorScheme(ColorScheme scheme) {
        this.scheme = scheme;
    }

    public synchronized ColorScheme getColorScheme() {
        return scheme;
    }

    /**
     * The visible rows joined with '\n', each right-trimmed, without trailing empty rows.
     */
    public synchronized String getScreenText() {
        // Walks up from the bottom to skip rows that are blank after trimming. If every row is
        // blank, last ends at -1 and the result is an empty string.
        int last = rows - 1;
        while (last >= 0 && getLineText(last).isEmpty()) {
            last--;
        }
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row <= last; row++) {
            if (row > 0) {
                sb.append('\n');
            }
            sb.append(getLineText(row));
        }
        return sb.toString();
    }

    /**
     * The text of a visible row without trailing spaces.
     */
    public synchronized String getLineText(int row) {
        long[] line = screen[row];
        int end = line.length;
        // Spaces and NUL cells at the end are trimmed; the same chars inside the row are kept.
        while (end > 0 && isBlank(CellUtils.getChar(line[end - 1]))) {
            end--;
        }
        char[] chars = new char[end];
        for (int i = 0; i < end; i++) {
            chars[i] = CellUtils.getChar(line[i]);
        }
        return new String(chars);
    }

    @Override
    public synchronized Point getCursorPosition() {
        return new Point(cursorX, cursorY);
    }

    @Override
    public synchronized int getColumns() {
        return columns;
    }

    @Override
    public synchronized int getRows() {
        return rows;
    }

    /**
     * The live screen rows; callers must only read them.
     */
    @Override
    public synchronized long[][] getBuffer() {
        // The same array the parser writes into. Hold this object's lock while reading it, because
        // a scroll moves row references inside it.
        return screen;
    }

    private void process(char c) {
        switch (state) {
            case STATE_TEXT:
                if (c == ESC) {
                    state = STATE_ESC;
                } else if (c < 0x20 || c == 0x7f) {
                    control(c);
                } else {
                    print(c);
                }
                break;
            case STATE_ESC:
                escape(c);
                break;
            case STATE_ESC_INTERMEDIATE:
                // Intermediate bytes 0x20-0x2f keep it waiting. The final byte, or any other char,
                // ends the sequence and is dropped; e.g. in ESC ( B the '(' leads here and the 'B'
                // is dropped.
                if (c < 0x20 || c > 0x2f) {
                    state = STATE_TEXT;
                }
                break;
            case STATE_CSI:
                csiChar(c);
                break;
            case STATE_STRING:
                // BEL ends the string; every other char is content and is discarded.
                if (c == 0x07) {
                    state = STATE_TEXT;
                } else if (c == ESC) {
                    state = STATE_STRING_ESC;
                }
                break;
            case STATE_STRING_ESC:
                // ESC \ ends the string; any other ESC x starts a new sequence.
                if (c == '\\') {
                    state = STATE_TEXT;
                } else {
                    escape(c);
                }
                break;
            default:
                state = STATE_TEXT;
        }
    }

    private void control(char c) {
        switch (c) {
            case '\r':
                cursorX = 0;
                wrapPending = false;
                break;
            case '\n':
            // VT and FF also act as line feeds. None of the three returns the cursor to column 0,
            // so a bare LF keeps the column.
            case 0x0b:
            case 0x0c:
                lineFeed();
                break;
            case '\b':
                if (cursorX > 0) {
                    cursorX--;
                }
                wrapPending = false;
                break;
            case '\t':
                // Moves to the next multiple of 8, capped at the last column: cursorX 5 gives 8,
                // and cursorX 78 on 80 columns gives 79. wrapPending is left as it was.
                cursorX = Math.min(columns - 1, (cursorX / 8 + 1) * 8);
                break;
            default:
                // BEL and other control chars are ignored.
                break;
        }
    }

    private void escape(char c) {
        if (c == '[') {
            state = STATE_CSI;
            // A new CSI starts with every parameter at 0 and no private marker.
            Arrays.fill(params, 0);
            paramIndex = 0;
            ignoreCsi = false;
        } else if (c == ']' || c == 'P' || c == 'X' || c == '^' || c == '_') {
            state = STATE_STRING;
        } else if (c >= 0x20 && c <= 0x2f) {
            state = STATE_ESC_INTERMEDIATE;
        } else if (c == ESC) {
            state = STATE_ESC;
        } else {
            // Other two-char sequences (ESC 7, ESC =, ESC M, ...) are consumed.
            state = STATE_TEXT;
        }
    }

    private void csiChar(char c) {
        if (c >= '0' && c <= '9') {
            // Digits build the current parameter in decimal, capped at 9999 so a long run cannot
            // overflow an int.
            params[paramIndex] = Math.min(9999, params[paramIndex] * 10 + (c - '0'));
        } else if (c == ';' || c == ':') {
            // ';' and ':' both move to the next slot. At the last slot the index stays put and
            // further digits keep going into that parameter.
            if (paramIndex < MAX_PARAMS - 1) {
                paramIndex++;
            }
        } else if (c >= 0x3c && c <= 0x3f || c >= 0x20 && c <= 0x2f) {
            // Private markers '<' to '?' and intermediate bytes mark the whole sequence as
            // ignored; e.g. ESC [ ? 25 l is read up to its 'l' and then dropped.
            ignoreCsi = true;
        } else if (c >= 0x40 && c <= 0x7e) {
            // A final byte 0x40-0x7e ends the CSI, and the state goes back to text before csi
            // runs.
            state = STATE_TEXT;
            if (!ignoreCsi) {
                csi(c);
            }
        } else if (c == ESC) {
            state = STATE_ESC;
        } else if (c == 0x18 || c == 0x1a) {
            state = STATE_TEXT;
        } else if (c < 0x20) {
            // Other C0 controls inside a CSI run at once and the CSI carries on. Any other char is
            // dropped.
            control(c);
        }
    }

    /** Returns parameter i, or def when it is missing or 0. */
    private int param(int i, int def) {
        // An index beyond paramIndex was never given: ESC [ 5 H leaves paramIndex at 0, so
        // param(1, 1) gives 1.
        return i > paramIndex || params[i] == 0 ? def : params[i];
    }

    private void csi(char command) {
        // Every CSI, handled or not, clears a pending wrap.
        wrapPending = false;
        switch (command) {
            case 'A':
                // Relative moves default to 1 and stop at the edges; they never scroll.
                cursorY = Math.max(0, cursorY - param(0, 1));
                break;
            case 'B':
                cursorY = Math.min(rows - 1, cursorY + param(0, 1));
                break;
            case 'C':
                cursorX = Math.min(columns - 1, cursorX + param(0, 1));
                break;
            case 'D':
                cursorX = Math.max(0, cursorX - param(0, 1));
                break;
            case 'H':
            case 'f':
                // Positions in the sequence are one-based: ESC [ 10 ; 20 H puts the cursor on row
                // 9, column 19, and values past the grid are clamped to its edge.
                cursorY = clamp(param(0, 1) - 1, rows);
                cursorX = clamp(param(1, 1) - 1, columns);
                break;
            case 'G':
                cursorX = clamp(param(0, 1) - 1, columns);
                break;
            case 'd':
                cursorY = clamp(param(0, 1) - 1, rows);
                break;
            case 'J':
                // Erase modes default to 0 when the parameter is missing or 0.
                eraseDisplay(param(0, 0));
                break;
            case 'K':
                eraseLine(param(0, 0));
                break;
            case 'm':
                sgr();
                break;
            default:
                break;
        }
    }

    private void eraseDisplay(int mode) {
        // Mode 0 clears from the cursor to the end of the screen, mode 1 from the start up to and
        // including the cursor, and any other value the whole screen. The cursor stays put and
        // nothing goes to the buffer.
        if (mode == 0) {
            eraseLine(0);
            for (int row = cursorY + 1; row < rows; row++) {
                fill(screen[row], 0, columns);
            }
        } else if (mode == 1) {
            eraseLine(1);
            for (int row = 0; row < cursorY; row++) {
                fill(screen[row], 0, columns);
            }
        } else {
            for (int row = 0; row < rows; row++) {
                fill(screen[row], 0, columns);
            }
        }
    }

    private void eraseLine(int mode) {
        long[] line = screen[cursorY];
        if (mode == 0) {
            fill(line, cursorX, columns);
        } else if (mode == 1) {
            // The end is cursorX + 1 so the cursor cell is cleared too; fill clamps the end to the
            // row length.
            fill(line, 0, cursorX + 1);
        } else {
            fill(line, 0, columns);
        }
    }

    private void sgr() {
        // Walks every given parameter; an empty ESC [ m leaves paramIndex 0 with params[0] at 0,
        // which resets both colours. A 38 or 48 followed by 5 skips two more parameters and
        // followed by 2 skips four, so 38;5;196 leaves the colours unchanged. A 38 or 48 given as
        // the last parameter does nothing.
        for (int i = 0; i <= paramIndex; i++) {
            int p = params[i];
            if (p == 0) {
                fg = DEFAULT;
                bg = DEFAULT;
            } else if (p >= 30 && p <= 37) {
                // The standard and bright ranges map onto palette indices 0-15, e.g. 91 gives fg 9
                // and 102 gives bg 10.
                fg = p - 30;
            } else if (p >= 90 && p <= 97) {
                fg = p - 90 + 8;
            } else if (p >= 40 && p <= 47) {
                bg = p - 40;
            } else if (p >= 100 && p <= 107) {
                bg = p - 100 + 8;
            } else if (p == 39) {
                fg = DEFAULT;
            } else if (p == 49) {
                bg = DEFAULT;
            } else if ((p == 38 || p == 48) && i < paramIndex) {
                // Extended colours are skipped: 38;5;n or 38;2;r;g;b.
                i += params[i + 1] == 5 ? 2 : params[i + 1] == 2 ? 4 : 1;
            }
        }
    }

    private void print(char c) {
        // Deferred wrap: a char written in the last column leaves the cursor there, and only the
        // next printable char moves to the start of the next line, scrolling if needed. So a line
        // of exactly columns chars followed by CR LF does not produce an empty line.
        if (wrapPending) {
            wrapPending = false;
            cursorX = 0;
            lineFeed();
        }
        screen[cursorY][cursorX] = CellUtils.make(c, fg, bg);
        if (cursorX == columns - 1) {
            wrapPending = true;
        } else {
            cursorX++;
        }
    }

    private void lineFeed() {
        wrapPending = false;
        // Above the last row the cursor just moves down.
        if (cursorY < rows - 1) {
            cursorY++;
            return;
        }
        // On the last row the top row goes to the buffer and leaves the screen. The other rows
        // move up by reference, and a new blank row with the current background is added at the
        // bottom; with only one row, only the new row remains.
        buffer.addLine(screen[0]);
        System.arraycopy(screen, 1, screen, 0, rows - 1);
        screen[rows - 1] = blankRow(columns);
    }

    private long[] blankRow(int length) {
        long[] row = new long[length];
        fill(row, 0, length);
        return row;
    }

    private void fill(long[] line, int from, int to) {
        // Cleared cells get a space with the default foreground and the current background. The
        // end is clamped to the row length, so callers may pass a value past the end.
        Arrays.fill(line, from, Math.min(to, line.length), CellUtils.make(' ', DEFAULT, bg));
    }

    private static int clamp(int value, int size) {
        // Clamps to 0..size-1, e.g. clamp(119, 80) gives 79 and clamp(-1, 80) gives 0.
        return Math.max(0, Math.min(size - 1, value));
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == 0;
    }
}
