/*
 * Completion state whose trailing-char check depends only on the handler's lastChar.
 */
package com.valmenex.terminal.completion;

/**
 * State while suggestions are shown: typing on searches again from the same origin, and screen
 * updates with no key typed leave the suggestions and snapshots as they are.
 */
class EmptyState extends SearchState {
    EmptyState(CompletionManager handler) {
        super(handler);
    }

    @Override
    boolean hasTrailingChar() {
        // True once the handler holds a last char, false while it is null.
        return handler.lastChar != null;
    }
}
