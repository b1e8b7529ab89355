/*
 * Finds completion suggestions for a typed prefix among candidate sources and reports at most
 * three of them to a listener. Matching candidates that begin mid-command are checked against the
 * screen left of the origin, and the prefix is extended by the longest such match. Suggestions are
 * cut to the end of the current word, or one word further if that leaves one suggestion or none.
 * They are ordered by hits then text, thinned of candidates shown in earlier snapshots, and a
 * single current-word completion goes first.
 */
package com.valmenex.terminal.completion;

import android.graphics.Point;
import android.util.Log;

import com.valmenex.terminal.buffer.CellUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CompletionSearcher {
    /**
     * Created lazily on first use; sources set on it are shared by all callers.
     */
    private static CompletionSearcher instance = null;

    private CandidateSource mainSource;
    private CandidateSource recentSource = null;
    private CandidateSource pinnedSource = null;
    private Comparator<Candidate> comparator;

    private CompletionSearcher() {
        this.comparator = Candidate.comparator();
    }

    public static CompletionSearcher getInstance() {
        if (instance == null) {
            instance = new CompletionSearcher();
        }
        return instance;
    }

    /**
     * Returns how many cells the origin should move left to reach the start of the extended
     * prefix, or 0; the listener receives the results and that prefix before this returns.
     */
    public int completeInput(long[][] screenBuffer, String originInput, List<Candidate> limit,
                             ResultListener listener, Point origin) {
        long timeMillis = System.currentTimeMillis();

        Set<Candidate> foundCandidates = collectMatches(originInput);
        List<Candidate> matchedCandidates = new ArrayList<Candidate>(foundCandidates.size());
        // move back by the length of matched candidate, skip parsing parts that have no matches at all
        int maxBackCount = 0;
        for (Candidate definition : foundCandidates) {
            int cursorBackCount = 0;
            if (definition.getOffset() > 0) {
                cursorBackCount = matchBackward(screenBuffer, definition, origin.x, origin.y);
            }
            // A candidate is kept when its back count is at least the largest so far, and -1 from
            // a failed check drops it; candidates kept earlier stay even when a later count is
            // larger.
            if (cursorBackCount >= maxBackCount) {
                matchedCandidates.add(definition);
                if (maxBackCount < cursorBackCount) {
                    maxBackCount = cursorBackCount;
                }
            }
        }
        if (maxBackCount > 0) {
            // For example, "c" typed at column 4 after "git " on screen, with a view "commit" of
            // "git commit" at offset 4, gives a count of 4 and the prefix "git c".
            originInput = readPrefixBackward(screenBuffer, origin.x, origin.y, originInput, maxBackCount);
        }

        Map<String, Candidate> suggestions = new HashMap<String, Candidate>(matchedCandidates.size());
        Iterator<Candidate> iterator = matchedCandidates.iterator();
        while (iterator.hasNext()) {
            Candidate candidate = iterator.next();
            // Candidates whose root does not start with the extended prefix are also removed from
            // matchedCandidates, so the second pass skips them.
            if (candidate.getRoot().toString().startsWith(originInput)) {
                CharSequence output = trimSuggestion(candidate.getRoot(), originInput, false);
                String outputString = output.toString();
                if (!outputString.equals(originInput)) {
                    addCandidate(suggestions, candidate.getRoot(), outputString);
                }
            } else {
                // remove other candidates that match only a part somewhere
                iterator.remove();
            }
        }
        Candidate terminalCandidate = null;
        // With one current-word completion or none, keep the single one unless it equals the
        // input, then rebuild the suggestions one word further.
        if (suggestions.size() <= 1) {
            if (suggestions.size() == 1) {
                terminalCandidate = (Candidate) suggestions.values().toArray()[0];
                if (terminalCandidate.getRoot().toString().equals(originInput.trim())) {
                    terminalCandidate = null;
                }
            }
            suggestions.clear();
            for (Candidate candidate : matchedCandidates) {
                // add all candidates with +1 terms as suggestions
                String suggestion = trimSuggestion(candidate, originInput, true).toString();
                if (!suggestion.equals(originInput.trim()) &&
                        (terminalCandidate == null || !suggestion.equals(terminalCandidate.getRoot().toString()))) {
                    addCandidate(suggestions, candidate, suggestion);
                }
            }
        }
        List<Candidate> fullResultList = new ArrayList<Candidate>(suggestions.values());
        Collections.sort(fullResultList, comparator);
        List<Candidate> results = new ArrayList<Candidate>(fullResultList);
        // With more than three, candidates equal to ones from earlier snapshots are dropped; if
        // none remain, the top three come back, and one to three remaining are kept as they are.
        if (results.size() > 3) {
            if (limit != null) {
                for (Candidate candidate : limit) {
                    if (results.contains(candidate)) {
                        results.remove(candidate);
                    }
                }
            }
            if (results.size() == 0) {
                results.addAll(fullResultList.subList(0, 3));
            } else if (results.size() > 3) {
                results = results.subList(0, 3);
            }
        }
        // Moves the terminal candidate to the front, removing any equal entry, and trims the list
        // back to three from the end.
        if (terminalCandidate != null) {
            if (results.contains(terminalCandidate)) {
                results.remove(terminalCandidate);
            }
            results.add(0, terminalCandidate);
            if (results.size() > 3) {
                results.remove(results.size() - 1);
            }
        }
        Log.d("completion", "search time " + (System.currentTimeMillis() - timeMillis) + "ms");
        listener.onResults(results, originInput);
        return maxBackCount;
    }

    public void setMainSource(CandidateSource mainSource) {
        this.mainSource = mainSource;
    }

    public void setRecentSource(CandidateSource recentSource) {
        this.recentSource = recentSource;
    }

    public void setPinnedSource(CandidateSource pinnedSource) {
        this.pinnedSource = pinnedSource;
    }

    /**
     * Pinned candidates come first. The main source is read only when there is no recent source or
     * it gives an empty list, so mainSource must be set in that case. Only texts that start with
     * the input and are strictly longer qualify, and the set drops duplicates by text, tag, offset
     * and length.
     */
    private Set<Candidate> collectMatches(String originInput) {
        Set<Candidate> candidates = new HashSet<Candidate>();
        if (pinnedSource != null) {
            List<Candidate> pinnedCandidates = pinnedSource.getCandidates();
            for (Candidate candidate : pinnedCandidates) {
                if (candidate.isExtensionOf(originInput) && !candidates.contains(candidate)) {
                    candidates.add(candidate);
                }
            }
        }
        // check if there are any recent command matches
        if (recentSource != null) {
            List<Candidate> recentCandidates = recentSource.getCandidates();
            if (recentCandidates.size() > 0) {
                for (Candidate candidate : recentCandidates) {
                    if (candidate.isExtensionOf(originInput) && !candidates.contains(candidate)) {
                        candidates.add(candidate);
                    }
                }
            } else {
                for (Candidate candidate : mainSource.getCandidates()) {
                    if (candidate.isExtensionOf(originInput) && !candidates.contains(candidate)) {
                    candidates.add(candidate);
                    }
                }
            }
        } else {
            for (Candidate candidate : mainSource.getCandidates()) {
                if (candidate.isExtensionOf(originInput) && !candidates.contains(candidate)) {
                candidates.add(candidate);
                }
            }
        }
        return candidates;
    }

    /**
     * Suggestions are keyed by their text; a repeat raises the stored hits by one, so text reached
     * through several candidates ranks higher. New entries copy the group id, hits and tag of
     * their source candidate.
     */
    private void addCandidate(Map<String, Candidate> result, Candidate definition, String output) {
        if (result.containsKey(output)) {
            result.get(output).incrementHits();
        } else {
            result.put(output, new Candidate(definition.getGroupId(), output, definition.getHits(), definition.getTag()));
        }
    }

    /**
     * Reads maxBackCount cells left of (col, row), wrapping to the end of the row above; col 2,
     * row 5 and count 4 read (1,5), (0,5), then the last two cells of row 4. Past the top-left
     * cell it reads (0,0) again.
     */
    private String readPrefixBackward(long[][] screenBuffer, int col, int row, String prefix, int maxBackCount) {
        StringBuilder builder = new StringBuilder(prefix);
        // prepend the screen characters found before the given position
        int offsetX = col;
        int offsetY = row;
        for (int i = 0; i < maxBackCount; i++) {
            offsetX--;
            if (offsetX < 0) {
                offsetY--;
                if (offsetY >= 0) {
                    offsetX = screenBuffer[offsetY].length - 1;
                } else {
                    offsetY = 0;
                    offsetX = 0;
                }
            }
            builder.insert(0, CellUtils.getChar(screenBuffer[offsetY][offsetX]));
        }
        return builder.toString();
    }

    /**
     * Compares the screen leftward from (col, row) with the candidate text leftward from its
     * offset. Returns the offset when the candidate's text up to its offset matches. Returns -1 on
     * a mismatch, when the screen's start is reached first, or for a position outside the buffer.
     */
    private int matchBackward(long[][] screenBuffer, Candidate candidate, int col, int row) {
        int cursorBackCount;
        boolean valid = true;
        int candidateBackOffset = candidate.getOffset();
        String candidateText = candidate.getRoot().toString();
        while (candidateBackOffset >= 0 && valid && col >= 0 && row >= 0) {
            // The candidate character at its offset is compared with the cell at (col, row)
            // itself, so offset + 1 characters are checked in all.
            char definitionCharacter = candidateText.charAt(candidateBackOffset);
            if (row < screenBuffer.length && col < screenBuffer[row].length) {
                char compareCharacter = CellUtils.getChar(screenBuffer[row][col]);
                valid = definitionCharacter == compareCharacter;
                if (valid) {
                    // ok, try one more character
                    col--;
                    if (col < 0) {
                        row--;
                        if (row >= 0) {
                            col = screenBuffer[row].length - 1;
                        }
                    }
                    candidateBackOffset--;
                }
            } else {
                return -1;
            }
        }
        if (valid && candidateBackOffset < 0) {
            cursorBackCount = candidate.getOffset();
        } else {
            cursorBackCount = -1;
        }
        return cursorBackCount;
    }

    /**
     * Searches for a space from offset + input length - 1. Without plusWord it cuts there, so root
     * "git commit -m x" with input "git co" gives "git commit". With plusWord it cuts at the
     * following space instead, giving "git commit -m". If there is no such space, the text stays
     * whole.
     */
    private StringBuilder trimSuggestion(Candidate candidate, String inputText, boolean plusWord) {
        StringBuilder output = new StringBuilder(candidate.getRoot().toString());
        int spaceIndex = output.indexOf(" ", candidate.getOffset() + inputText.length() - 1);
        if (spaceIndex >= 0 && !plusWord) {
            // first, we try to complete with the current word, otherwise we try +1 word
            output.delete(spaceIndex, output.length());
        } else if (spaceIndex >= 0 && plusWord) {
            // skip space at the current position and find the next one
            if (spaceIndex + 1 < output.length()) {
                int secondSpaceIndex = output.indexOf(" ", spaceIndex + 1);
                if (secondSpaceIndex > spaceIndex + 1) {
                //cleanup other words leaving one word from the current one
                    output.delete(secondSpaceIndex, output.length());
                }
            }
        }
        return output;
    }

    interface ResultListener {
        void onResults(List<Candidate> candidates, String completionPrefix);
    }
}
