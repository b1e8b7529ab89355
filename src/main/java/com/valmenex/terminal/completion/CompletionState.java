/*
 * Base for the completion states, which read and change the shared fields of the CompletionManager
 * given at construction. Subclasses decide readiness, search, backspace and trimming. The defaults
 * here record keystrokes and the cursor, while hide and cancel do nothing.
 */
package com.valmenex.terminal.completion;

import android.graphics.Point;

import java.util.List;

abstract class CompletionState {
    CompletionManager handler;

    CompletionState(CompletionManager handler) {
        this.handler = handler;
    }

    /**
     * Any control character in inserted text resets completion, once for each such character.
     */
    void onControlChars(char[] chars) {
        for (char aChar : chars) {
            if (Character.isISOControl(aChar)) {
                handler.clearCompletion();
            }
        }
    }

    boolean onCharInput(char character, int col, int row) {
        handler.lastChar = character;
        handler.setCursor(col, row);
        return false;
    }

    void onTextInsert(char chars[], int col, int row) {
        handler.setCursor(col, row);
    }

    abstract boolean isReady();

    abstract boolean hasTrailingChar();

    abstract void onBackspace(Point scroll, int columns, long[][] screenBuffer);

    abstract boolean search(Point scroll, int columns, long[][] screenBuffer, CharSequence input);

    abstract boolean isCursorAtEnd(long[][] screenBuffer, int index);

    abstract void onResults(List<Candidate> candidateList, String input);

    abstract CharSequence trimInput(int maxLength, int columns, CharSequence input);

    /**
     * Clears everything a search built up, tells the listener, and returns to the default state.
     */
    void reset() {
        handler.origin = null;
        handler.lastChar = null;
        handler.typedText = "";
        handler.snapshots.clear();
        handler.notifyEmpty();
        handler.setCurrentState(handler.getDefaultState());
    }

    void hide() {
    }

    void cancel() {
    }
}
