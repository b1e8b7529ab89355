/*
 * Marks filter words in a host's header text with background colour spans. highlight() looks up a
 * cache keyed on the host id and the word list, and builds and stores a new SpannableStringBuilder
 * only on a miss.
 */
package com.server.auditor.ssh.client.utils.highlight;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a host's second line with the filter words marked. Results are cached per host id and
 * words until clearCache().
 */
public class HostHighlighter {
    private final int highlightColor;
    /**
     * Arrays compare by identity, so the words are wrapped in a List to make equal word sets hit
     * the same entry.
     */
    private final Map<List<Object>, SpannableStringBuilder> cache = new HashMap<>();

    public HostHighlighter(Context context) {
        highlightColor = ContextCompat.getColor(context, R.color.host_highlight);
    }

    /**
     * The host's header text with every occurrence of each word (case-sensitive) highlighted.
     * Null or empty words leave the text plain.
     */
    public SpannableStringBuilder highlight(Connection host, String[] words) {
        List<Object> key = Arrays.<Object>asList(host.getId(), words == null ? null : Arrays.asList(words));
        SpannableStringBuilder result = cache.get(key);
        // The cached builder itself is returned, so a caller that edits it changes what later
        // calls get.
        if (result != null) {
            return result;
        }
        // Later changes to the header text are not seen until clearCache() is called.
        String text = host.getHeaderText();
        result = new SpannableStringBuilder(text == null ? "" : text);
        if (words != null) {
            String plain = result.toString();
            for (String word : words) {
                if (TextUtils.isEmpty(word)) {
                    continue;
                }
                int start = plain.indexOf(word);
                while (start >= 0) {
                    result.setSpan(new BackgroundColorSpan(highlightColor), start, start + word.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The search resumes after each match, so matches never overlap: "aa" in "aaa"
                    // is marked only at 0.
                    start = plain.indexOf(word, start + word.length());
                }
            }
        }
        cache.put(key, result);
        return result;
    }

    public void clearCache() {
        cache.clear();
    }
}
