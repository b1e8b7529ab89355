/*
 * Defines the supplier that completion code asks for its candidate list.
 */
package com.valmenex.terminal.completion;

import java.util.List;

/**
 * Where completion candidates come from.
 */
public interface CandidateSource {
    List<Candidate> getCandidates();
}
