package com.valmenex.terminal.completion;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * State in which the typed input is searched for completion candidates.
 */
class SearchState extends DefaultState {

    SearchState(CompletionManager handler) {
        super(handler);
    }

    /**
     * Stores each result as a snapshot and always notifies the listener. With candidates it moves
     * to the empty state; with none it stays in the search state.
     */
    @Override
    void onResults(List<Candidate> candidates, String input) {
        // The snapshot holds handler.origin itself, so later origin moves change its start point.
        CompletionSnapshot snapshot = new CompletionSnapshot(handler.origin, input, candidates);
        handler.snapshots.add(snapshot);
        // if there are candidates found during search - change the state
        if (candidates.size() > 0) {
            handler.setCurrentState(handler.getEmptyState());
        } else {
            handler.setCurrentState(handler.getSearchState());
        }
        // and update current view with the suggestions from the search
        handler.notifyCompletion(snapshot);
    }

    /**
     * Falls back to the default state and notifies the listener when there is no input.
     *
     * @return whether there is any input
     */
    @Override
    boolean isReady() {
        boolean result = super.isReady();
        if (!result) {
            handler.notifyEmpty();
            handler.setCurrentState(handler.getDefaultState());
        }
        return result;
    }

    @Override
    void onTextInsert(char[] chars, int col, int row) {
        if (handler.origin != null) {
            int columns = handler.screen.getColumns();
            // The final inserted char becomes lastChar, so refresh handles the insert like a typed
            // key.
            handler.lastChar = chars[chars.length - 1];
            int start = (row - handler.origin.y) * columns + col;
            int startY = start / columns;
            int end = start + chars.length;
            int endY = end / columns;
            handler.typedText = new StringBuilder(handler.typedText).replace(start, end, String.valueOf(chars)).toString();
            int endX = end % columns;
            handler.setCursor(endX, endY - startY + row);
        } else {
            super.onTextInsert(chars, col, row);
        }
    }

    @Override
    boolean hasTrailingChar() {
        boolean result = super.hasTrailingChar();
        if (!result) {
            handler.snapshots.clear();
            handler.notifyEmpty();
            handler.setCurrentState(handler.getDefaultState());
        }
        return result;
    }

    @Override
    void onBackspace(Point scroll, int columns, long[][] screenBuffer) {
        if (handler.isLastBackspaceValid(columns, scroll.x, scroll.y) &&
                handler.isOriginBefore(columns, scroll.x, scroll.y)) {
            // Cleared so that the next refresh does not handle the same backspace again.
            handler.lastChar = null;
            if (handler.snapshots.size() > 0) {
                handler.snapshots.removeLast();
                if (handler.snapshots.size() > 0) {
                    CompletionSnapshot snapshot = new CompletionSnapshot(
                            handler.origin,
                            handler.snapshots.getLast().getPrefix(),
                            handler.snapshots.getLast().getCandidates()
                    );
                    // Re-read so that the next diff starts from the shortened text.
                    handler.typedText = handler.readText(screenBuffer);
                    handler.notifyCompletion(snapshot);
                } else {
                    // when there is no previous snapshot, reset to the default state
                    reset();
                }
            } else {
                reset();
            }
        } else {
            reset();
        }
    }

    @Override
    boolean search(Point scroll, int columns, long[][] screenBuffer, CharSequence input) {
        // offset of the cursor counted from the start of the origin row
        int currentOffset = scroll.x + (scroll.y - handler.origin.y) * columns;
        // A letter typed in the last column leaves the cursor on it, so the input ends one further.
        if (scroll.equals(handler.cursor.x, handler.cursor.y)) {
            currentOffset++;
        }
        if (currentOffset > handler.origin.x) {
            // When the cursor offset runs past input, the whole input is searched unsliced.
            if (currentOffset <= input.length()) {
                input = input.subSequence(handler.origin.x, currentOffset);
            }
            Log.d("completion", "input = " + input);
            // Candidates already shown by earlier snapshots, passed so that the searcher can drop
            // them from long result lists.
            List<Candidate> limiter = new ArrayList<Candidate>(handler.snapshots.size() * 3);
            for (CompletionSnapshot completionSnapshot : handler.snapshots) {
                limiter.addAll(completionSnapshot.getCandidates());
            }
            int backOffset = CompletionSearcher.getInstance().completeInput(
                    screenBuffer, input.toString(), limiter, handler, handler.origin
            );
            // The searcher can match screen text before origin. origin moves back over it so that
            // later offsets count from the wider word.
            if (backOffset > 0) {
                handler.moveOriginBack(columns, backOffset);
            }
            return true;
        } else {
            reset();
            return false;
        }
    }

    @Override
    boolean isCursorAtEnd(long[][] screenBuffer, int index) {
        return handler.isCursorAtEnd(screenBuffer, index);
    }

    @Override
    CharSequence trimInput(int currentLength, int columns, CharSequence input) {
        return input;
    }

    @Override
    void cancel() {
        reset();
    }
}
