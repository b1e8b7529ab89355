/*
 * Tests CompletionSearcher.completeInput. The test builds a one-row screen, passes the text from a
 * start column, and collects the candidates and completion prefix reported to the callback, along
 * with how many columns the prefix was widened back over screen text. It checks widening, the
 * limit of three results, dropping already-shown candidates, and a recent source overriding the
 * main one. The searcher is a shared singleton, so any source a test sets lives on until it is
 * reset.
 */
package com.valmenex.terminal.completion;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.valmenex.terminal.buffer.CellUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CompletionSearcherTest {
    /**
     * This is the shared singleton instance; it is not created fresh for each test.
     */
    private final CompletionSearcher searcher = CompletionSearcher.getInstance();
    private String prefix;
    private int widenedBy;

    @After
    public void tearDown() {
        // The recent source is cleared after each test, because while it returns anything it
        // replaces the main source for every later search.
        searcher.setRecentSource(null);
    }

    @Test
    public void searchWidensOverScreenTextKeepsThreeDropsShownAndPrefersRecent() {
        List<Candidate> main = new ArrayList<>();
        String[] commands = {"git status", "git stash", "git commit -m", "grep -rn", "git push", "git pull"};
        for (int i = 0; i < commands.length; i++) {
            // Weights fall with position, from 6 for "git status" down to 1 for "git pull", which
            // sets the order of results.
            Candidate command = new Candidate(commands[i], commands.length - i);
            main.add(command);
            // The parts that findMatches returns for the space pattern are added to the main
            // source next to each full command.
            main.addAll(command.findMatches(Pattern.compile(" ")));
        }
        searcher.setMainSource(() -> main);

        // "st" typed after "git " matches later words; the prefix takes in the screen text before it
        assertEquals(List.of("git status", "git stash"), search("$ git st", 6, null));
        assertEquals("git st", prefix);
        assertEquals(4, widenedBy);
        assertEquals(List.of("git push", "git pull"), search("$ git pu", 6, null));
        // a word in the screen's first cell is not widened past it
        assertEquals(List.of(), search("st", 0, null));
        assertEquals(0, widenedBy);
        // one command word: it comes first, then its longer forms, three at most
        assertEquals(List.of("git", "git status", "git stash"), search("$ gi", 2, null));
        assertEquals(0, widenedBy);
        // a long list loses what was shown already, unless nothing would be left
        List<Candidate> shown = List.of(new Candidate("git status", 6), new Candidate("git stash", 5));
        // The list runs past three results, so the two shown commands are dropped and the next
        // ones take their places.
        assertEquals(List.of("git", "git commit", "git push"), search("$ gi", 2, shown));
        List<Candidate> all = new ArrayList<>(shown);
        for (String command : new String[]{"git commit", "git pull", "git push"}) {
            all.add(new Candidate(command, 1));
        }
        // Every longer form has already been shown, so dropping them would leave nothing, and the
        // shown ones are kept.
        assertEquals(List.of("git", "git status", "git stash"), search("$ gi", 2, all));
        // a short list keeps them
        assertEquals(List.of("git", "grep"), search("$ g", 2, List.of(new Candidate("grep", 3))));

        // recent commands replace the main ones while there are any
        searcher.setRecentSource(() -> List.of(new Candidate("git log", 1)));
        assertEquals(List.of("git", "git log"), search("$ gi", 2, null));
        // An empty recent list counts as none, so the main source is used again.
        searcher.setRecentSource(ArrayList::new);
        assertEquals(List.of("git", "git status", "git stash"), search("$ gi", 2, null));
    }

    /**
     * Searches what the 20-column screen row shows from column origin to its end.
     */
    private List<String> search(String row, int origin, List<Candidate> shown) {
        // Cells are packed longs. The row is padded with spaces to its 20 columns, as a terminal
        // row would be.
        long[][] screen = new long[1][20];
        for (int i = 0; i < 20; i++) {
            screen[0][i] = CellUtils.make(i < row.length() ? row.charAt(i) : ' ', CellUtils.DEFAULT_COLOR,
                    CellUtils.DEFAULT_COLOR);
        }
        List<String> results = new ArrayList<>();
        widenedBy = searcher.completeInput(screen, row.substring(origin), shown, (candidates, completionPrefix) -> {
            candidates.forEach(candidate -> results.add(candidate.toString()));
            prefix = completionPrefix;
        }, new Point(origin, 0));
        return results;
    }
}
