package com.valmenex.terminal.completion;

import android.graphics.Point;

import java.util.List;

/**
 * State while no word is being completed. It is ready once the input length is nonzero.
 */
class DefaultState extends CompletionState {
    DefaultState(CompletionManager handler) {
        super(handler);
    }

    @Override
    boolean isReady() {
        return handler.inputLengthProvider.getLength() != 0;
    }

    @Override
    boolean hasTrailingChar() {
        return handler.lastChar != null;
    }

    @Override
    void onBackspace(Point scroll, int columns, long[][] screenBuffer) {
        reset();
    }

    @Override
    boolean search(Point scroll, int columns, long[][] screenBuffer, CharSequence input) {
        return true;
    }

    @Override
    boolean isCursorAtEnd(long[][] screenBuffer, int index) {
        return true;
    }

    @Override
    void onResults(List<Candidate> candidateList, String input) {
        //no-op
    }

    /**
     * A non-space key sets origin to the start of the current word and switches to searching. A
     * space leaves the state and input unchanged.
     */
    @Override
    CharSequence trimInput(int currentLength, int columns, CharSequence input) {
        if (!handler.lastChar.equals(' ')) {
            // if we found non white space character then move the origin back to the start of the word
            handler.snapshots.clear();
            int previousSpacePos = handler.findWordStart(input, currentLength);
            // For example, currentLength 5 with the word starting at 3 puts origin two cells left
            // of the cursor.
            handler.origin = handler.moveCursorBack(columns, currentLength - previousSpacePos);
            // keep only the last line when the origin is on the cursor's row
            if (handler.origin.y == handler.cursor.y) {
                // Keeps only the last row so that indexes into input count from the start of the
                // cursor row, like origin.x. input must hold at least columns chars.
                input = input.subSequence(input.length() - columns, input.length());
            }
            handler.setCurrentState(handler.getSearchState());
        }
        return input;
    }
}
