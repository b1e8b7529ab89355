/*
 * Holds one completion result: the point where the completed word starts, the prefix that was
 * searched, the candidates found, and an end point that is null until set.
 */
package com.valmenex.terminal.completion;

import android.graphics.Point;

import java.util.List;

public class CompletionSnapshot {
    private Point startPoint;
    private Point endPoint = null;
    private String prefix;
    private List<Candidate> candidates;

    /**
     * Stores the given point and list themselves, not copies.
     */
    CompletionSnapshot(Point startPoint, String prefix, List<Candidate> candidates) {
        this.startPoint = startPoint;
        this.prefix = prefix;
        this.candidates = candidates;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Point endPoint) {
        this.endPoint = endPoint;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public String getPrefix() {
        return prefix;
    }
}
