/*
 * Defines the cursor, size and cell contents that completion code reads from the terminal.
 */
package com.valmenex.terminal.completion;

import android.graphics.Point;

/**
 * The visible terminal screen as seen by the completion code.
 */
public interface Screen {
    /**
     * x is the column and y the row of the cursor.
     */
    Point getCursorPosition();

    int getColumns();

    int getRows();

    /**
     * The visible cells, rows x columns; see {@link com.valmenex.terminal.buffer.CellUtils}.
     */
    long[][] getBuffer();
}
