/*
 * Immutable wrapper around one script string, which SshProperties holds as its startup snippet.
 */
package com.server.auditor.ssh.client.models;

/**
 * A command sent to the shell once a session is open.
 */
public class Snippet {
    private final String mScript;

    public Snippet(String script) {
        mScript = script;
    }

    public String getScript() {
        return mScript;
    }
}
