package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Either a root holding its own text, or a view of its root's text from offset for length chars.
 * Views come from findMatches, keep a null text and copy the base's hits when created.
 */
public class Candidate implements CharSequence {
    private Candidate base = null;
    private int offset = 0;
    private String text;
    private int length;
    private int hits;
    private Long tag = null;
    private Long groupId = null;

    private Candidate(Candidate base, int offset, int length) {
        this.base = base;
        this.offset = offset;
        this.length = length;
        this.hits = base.getHits();
    }

    /**
     * Root candidate covering the whole text. text must not be null.
     */
    public Candidate(Long groupId, String text, int hits) {
        this.groupId = groupId;
        this.text = text;
        this.hits = hits;
        this.offset = 0;
        this.length = this.text.length();
        this.base = null;
    }

    public Candidate(String text, int hits) {
        this(null, text, hits);
    }

    public Candidate(String text, int hits, Long tag) {
        this(text, hits);
        this.tag = tag;
    }

    Candidate(Long groupId, String text, int hits, Long tag) {
        this(text, hits, tag);
        this.groupId = groupId;
    }

    /**
     * Gets the length of character ranges.
     *
     * @return length The length of the character range.
     */
    @Override
    public int length() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the {@code char} value at the specified index. An index ranges from zero
     * to {@code length() - 1}. The first {@code char} value of the sequence is at
     * index zero, the next at index one, and so on, as for array
     * indexing.
     * <p/>
     * <p>If the {@code char} value specified by the index is a
     * surrogate, the surrogate value is returned.
     *
     * @param i the index of the {@code char} value to be returned
     * @return the specified {@code char} value
     * @throws IndexOutOfBoundsException if the {@code index} argument is negative or not less than
     *                                   {@code length()}
     */
    @Override
    public char charAt(int i) {
        return this.toString().charAt(i);
    }

    /**
     * Returns a {@link CharSequence} that is a subsequence of this sequence.
     * The subsequence starts with the {@code char} value at the specified index and
     * ends with the {@code char} value at index {@code end - 1}.  The length
     * (in {@code char}s) of the
     * returned sequence is {@code end - start}, so if {@code start == end}
     * then an empty sequence is returned.
     *
     * @param start the start index, inclusive
     * @param end   the end index, exclusive
     * @return the specified subsequence
     * @throws IndexOutOfBoundsException if {@code start} or {@code end} are negative,
     *                                   if {@code end} is greater than {@code length()},
     *                                   or if {@code start} is greater than {@code end}
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        return this.toString().substring(start, end);
    }

    @Override
    public String toString() {
        // Views read from the root text. Over "git commit -m", offset 4 and length 6 give
        // "commit".
        return getRoot().text.substring(offset, offset + length);
    }

    /**
     * True for strict prefixes only: "git" extends "gi" but not "git".
     */
    boolean isExtensionOf(String prefix) {
        String input = toString();
        return input.startsWith(prefix) && !input.equals(prefix);
    }

    void incrementHits() {
        hits++;
    }

    int getHits() {
        return hits;
    }

    Candidate getRoot() {
        return base != null ? base.getRoot() : this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Candidate candidate = (Candidate) o;
        boolean isTagsEqual = (getTag() != null) ? getTag().equals(candidate.getTag())
                : (candidate.getTag() == null);
        boolean isEqualOffsetLength = (offset == candidate.offset) && (length == candidate.length);
        boolean isTextEqual = toString().equals(candidate.toString());
        return isTagsEqual && isEqualOffsetLength && isTextEqual;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * For each match of pattern that ends before the end of the root text less trailing whitespace,
     * adds a view from the match end to that end. With pattern " " and root "git commit -m" the
     * views are "commit -m" and "-m". Offsets count in the root text.
     */
    public List<Candidate> findMatches(Pattern pattern) {
        List<Candidate> matches = new ArrayList<Candidate>();
        String input = getRoot().toString().replaceAll("\\s+$", "");
        StringBuilder result = new StringBuilder(input);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            if (result.length() > matcher.end()) {
                matches.add(new Candidate(this, matcher.end(), result.length() - matcher.end()));
            }
        }
        return matches;
    }

    public boolean hasTag() {
        return getRoot().tag != null;
    }

    public Long getTag() {
        return getRoot().tag;
    }

    /**
     * Orders by hits, highest first, then by text. A candidate with 5 hits sorts before one with
     * 2.
     */
    static Comparator<Candidate> comparator() {
        return new Comparator<Candidate>() {
            public int compare(Candidate h1, Candidate h2) {
                int result = 0;
                if (h1 != h2) {
                    result = -(Integer.valueOf(h1.getHits()).compareTo(h2.getHits()));
                    if (result == 0) {
                        result = h1.toString().compareTo(h2.toString());
                    }
                }
                return result;
            }
        };
    }

    /**
     * Unlike getTag, this reads the object's own field, so a view returns null.
     */
    public Long getGroupId() {
        return groupId;
    }
}
