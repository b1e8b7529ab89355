package com.valmenex.terminal.completion;

/**
 * State while suggestions are shown: typing on searches again from the same origin.
 */
class EmptyState extends SearchState {
    EmptyState(CompletionManager handler) {
        super(handler);
    }
}
