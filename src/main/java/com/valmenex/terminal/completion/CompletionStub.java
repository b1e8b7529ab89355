/*
 * Declares an empty class with no fields or methods.
 */
package com.valmenex.terminal.completion;

public class CompletionStub {
}
