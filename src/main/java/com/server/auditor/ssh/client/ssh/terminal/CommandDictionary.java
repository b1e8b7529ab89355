/*
 * Loads the raw JSON array of commands once per instance and keeps every resulting candidate in
 * one list, which getCandidates returns as is. TerminalActivity installs it as
 * CompletionSearcher's main source.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;
import com.valmenex.terminal.completion.Candidate;
import com.valmenex.terminal.completion.CandidateSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The commands that autocompletion offers, read from res/raw/commands.json. Each command is a
 * candidate, and so is each of its later words, so a word typed after others is completed too.
 */
public class CommandDictionary implements CandidateSource {
    private final List<Candidate> candidates = new ArrayList<>();

    public CommandDictionary(Context context) {
        // try-with-resources closes the reader. An IOException from reading or closing is rethrown
        // unchecked, so the constructor declares no checked exception.
        try (Reader reader = new InputStreamReader(
                context.getResources().openRawResource(R.raw.commands), StandardCharsets.UTF_8)) {
            for (DictionaryItem item : new Gson().fromJson(reader, DictionaryItem[].class)) {
                // The full command text and its rating from the JSON are passed to the candidate.
                Candidate command = new Candidate(item.getCommand(), item.getRating());
                candidates.add(command);
                candidates.addAll(command.findMatches(Pattern.compile(" ")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Candidate> getCandidates() {
        return candidates;
    }
}
