/*
 * Turns what the user types on a terminal screen into completion requests through a swappable
 * state object. Key input records the last character and the cursor. Refresh then reads the rows
 * from origin to cursor out of the cell buffer, finds where the new character landed by diffing
 * with the previous read, and lets the current state search, cancel or handle backspace. States
 * read and write cursor, origin, typedText, lastChar and snapshots directly and switch one another
 * with setCurrentState. Results reach the listener as snapshots.
 */
package com.valmenex.terminal.completion;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.valmenex.terminal.KeySequences;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.CellUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class CompletionManager implements CompletionSearcher.ResultListener {
    Screen screen;
    InputLengthProvider inputLengthProvider;
    private CompletionListener listener;

    private CompletionState defaultState = new DefaultState(this);
    private CompletionState searchState = new SearchState(this);
    private CompletionState emptyState = new EmptyState(this);
    private CompletionState currentState = defaultState;

    /**
     * Last known cursor cell and start cell of the word being completed, both as (column, row);
     * reset sets origin back to null.
     */
    Point cursor = null;
    Point origin = null;

    /**
     * Results in the order found; a backspace in the search state drops the newest so the one
     * before is shown again.
     */
    LinkedList<CompletionSnapshot> snapshots = new LinkedList<CompletionSnapshot>();
    /**
     * Screen text from the previous refresh, diffed with the next read.
     */
    CharSequence typedText = "";
    Character lastChar = null;

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public void setInputLengthProvider(InputLengthProvider inputLengthProvider) {
        this.inputLengthProvider = inputLengthProvider;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    void setCurrentState(CompletionState currentState) {
        this.currentState = currentState;
    }

    /**
     * hasTrailingChar in the default and search states requires lastChar to be non-null, which the
     * unboxing of lastChar in updateCompletion relies on.
     */
    public void refresh() {
        if (currentState.isReady() && currentState.hasTrailingChar()) {
            updateCompletion();
        }
    }

    private void updateCompletion() {
        Point scroll = screen.getCursorPosition();
        int columns = screen.getColumns();
        long[][] screenBuffer = screen.getBuffer();

        // handle control characters
        if (Character.isISOControl(lastChar)) {
            currentState.onBackspace(scroll, columns, screenBuffer);
        } else {
            CharSequence currentInput = readText(screenBuffer);
            int currentLength = findCompletionIndex(currentInput, columns);
            if (currentLength >= 0) {
                // check if we typed character at current cursor position
                boolean isValid = matchesLastChar(currentInput, currentLength);
                // Searches only when the new character is at the diff index and that index is the
                // cursor position; a matching character typed elsewhere changes nothing.
                if (isValid && currentState.isCursorAtEnd(screenBuffer, currentLength)) {
                    currentInput = currentState.trimInput(currentLength, columns, currentInput);
                    lastChar = null;
                    // SearchState returns false only after it has reset, so typedText and cursor
                    // are then not read again.
                    if (!currentState.search(scroll, columns, screenBuffer, currentInput)) {
                        return;
                    }
                } else if (!isValid) {
                    currentState.cancel();
                }
            } else {
                currentState.cancel();
            }

            typedText = readText(screenBuffer);
            setCursor(scroll.x, scroll.y);
        }
    }

    /**
     * Normally returns the first index where currentInput differs from typedText, or -1 if they
     * are equal. With no previous text, or with equal text while a character is pending, it tries
     * the cursor column on the last full line instead. For example, 160 characters at 80 columns
     * with cursor.x 5 give 1 * 80 + 5 = 85, which is kept only if lastChar is at that index.
     */
    private int findCompletionIndex(CharSequence currentInput, int lineLength) {
        int currentIndex = StringUtils.indexOfDifference(typedText, currentInput);
        if (!TextUtils.isEmpty(typedText) && (currentIndex != -1 || lastChar == null)) {
            return currentIndex;
        }
        if (cursor == null || cursor.x < 0) {
            return currentIndex;
        }
        int textLines = currentInput.length() / lineLength;
        int lastLine = textLines > 0 ? textLines - 1 : textLines;
        int currentIndexOnBottomLine = lastLine * lineLength + cursor.x;
        if (currentIndexOnBottomLine < currentInput.length() &&
                Character.valueOf(currentInput.charAt(currentIndexOnBottomLine)).equals(lastChar)) {
            return currentIndexOnBottomLine;
        }
        return currentIndex;
    }

    public void onTextInsert(char[] symbols, int col, int row) {
        currentState.onControlChars(symbols);
        currentState.onTextInsert(symbols, col, row);
    }

    @Override
    public void onResults(List<Candidate> candidates, String completionPrefix) {
        currentState.onResults(candidates, completionPrefix);
    }

    public boolean onCharInput(char character, int col, int row) {
        return currentState.onCharInput(character, col, row);
    }

    public void clearCompletion() {
        currentState.reset();
    }

    public void hide() {
        currentState.hide();
    }

    public void clearSnapshots() {
        snapshots.clear();
    }

    void notifyEmpty() {
        if (listener != null) {
            listener.onCleared();
        }
    }

    void notifyCompletion(CompletionSnapshot snapshot) {
        if (listener != null) {
            listener.onCompletion(snapshot);
        }
    }

    /**
     * The cursor offset counts from column 0 of the origin row, the same base readText uses, with
     * the origin row's width for every row; the result is false until both points are known.
     */
    boolean isCursorAtEnd(long[][] screenBuffer, int index) {
        if (!(cursor == null || origin == null)) {
            int currentOnScreenPos = indexOfPosition(screenBuffer, origin, cursor);
            return index == currentOnScreenPos;
        } else {
            return false;
        }
    }

    private int indexOfPosition(long[][] screenBuffer, Point origin, Point cursor) {
        return screenBuffer[origin.y].length * (cursor.y - origin.y) + cursor.x;
    }

    boolean isOriginBefore(int columns, int col, int row) {
        return !(origin == null) && origin.y * columns + origin.x < columns * row + col;
    }

    boolean isLastBackspaceValid(int columns, int col, int row) {
        // Expects a non-null lastChar. The backspace is valid when the last key was backspace and
        // the cursor moved one cell left, or moved from column 0 to the last column of the row
        // above.
        boolean valid = (lastChar.equals(KeySequences.getChars(TerminalKey.Key_BackSpace)[0]) &&
                cursor != null &&
                (cursor.x - col == 1 || (cursor.x == 0 && cursor.y - row == 1 && col == columns - 1)));
        if (!valid) {
            Log.d("completion", "last backspace is not valid");
        }
        return valid;
    }

    /**
     * Returns a new point offset cells before the cursor, wrapping rows; with 80 columns, cursor
     * (1, 3) and offset 3 give (78, 2).
     */
    Point moveCursorBack(int columns, int offset) {
        Point pointer = new Point(cursor.x, cursor.y);
        for (int i = 0; i < offset; i++) {
            pointer.x--;
            if (pointer.x < 0) {
                pointer.y--;
                pointer.x = columns - 1;
            }
        }
        return pointer;
    }

    /**
     * Returns the position after the nearest space at or left of index, so "git co" with index 5
     * gives 4. If index is itself a space, or no space is found, index is returned.
     */
    int findWordStart(CharSequence input, int index) {
        boolean spaceFound = false;
        int spacePosition = index;
        for (; spacePosition >= 0; spacePosition--) {
            if (input.charAt(spacePosition) == ' ') {
                spaceFound = true;
                break;
            }
        }
        if (spaceFound && spacePosition + 1 <= index) {
            return spacePosition + 1;
        } else {
            return index;
        }
    }

    void moveOriginBack(int columns, int offset) {
        if (origin != null) {
            for (int i = 0; i < offset; i++) {
                origin.x--;
                if (origin.x < 0) {
                    origin.y--;
                    origin.x = columns - 1;
                }
            }
        }
    }

    boolean matchesLastChar(CharSequence input, int index) {
        if (input == null ||
                input.length() == 0
                || input.length() <= index) {
            return false;
        }

        char inputCh = input.charAt(index);
        if (lastChar != null && lastChar.equals(inputCh)) {
            return true;
        }
        return false;
    }

    /**
     * Reads whole rows from the origin row (or the cursor row, when origin is null or at -1)
     * through the cursor row, so index 0 is column 0 of the first row read. The text is empty when
     * no point is known or the cursor is left of the origin on its row.
     */
    CharSequence readText(long[][] screenBuffer) {
        StringBuilder builder = new StringBuilder();
        if (origin != null || cursor != null) {
            // always start from the first column
            Point tmpOrigin = null;
            if (origin != null && origin.x != -1 && origin.y != -1) {
                tmpOrigin = origin;
            } else {
                tmpOrigin = new Point(0, cursor.y);
            }
            if (!(cursor == null || cursor.x < tmpOrigin.x && cursor.y <= tmpOrigin.y)) {
                for (int row = tmpOrigin.y; row <= cursor.y; row++) {
                    if (screenBuffer.length > row) {
                        for (long symbol : screenBuffer[row]) {
                            builder.append(CellUtils.getChar(symbol));
                        }
                    }
                }
            }
        }
        return builder;
    }

    /**
     * If y is past the last row, the screen has scrolled, so y and origin.y both move up by the
     * overflow, clamped at 0; with 24 rows, y 25 gives y 23 and origin.y less 2.
     */
    void setCursor(int x, int y) {
        if (y > screen.getRows() - 1) {
            int delta = y - screen.getRows() + 1;
            y -= delta;
            if (y < 0) {
                y = 0;
            }
            if (origin != null) {
                origin.y -= delta;
                if (origin.y < 0) {
                    origin.y = 0;
                }
            }
        }
        if (cursor == null) {
            cursor = new Point(x, y);
        } else {
            cursor.x = x;
            cursor.y = y;
        }
    }

    public CompletionState getDefaultState() {
        return defaultState;
    }

    CompletionState getSearchState() {
        return searchState;
    }

    CompletionState getEmptyState() {
        return emptyState;
    }

    public interface InputLengthProvider {
        int getLength();
    }

    public interface CompletionListener {
        void onCleared();

        void onCompletion(CompletionSnapshot snapshot);
    }
}
