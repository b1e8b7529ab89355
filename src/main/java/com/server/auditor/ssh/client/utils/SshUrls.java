/*
 * Builds ssh URIs from separate user, host and port values.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

public final class SshUrls {
    private SshUrls() {
    }

    /**
     * ssh://user@host:port; an empty user is left out and a null port gives 22.
     */
    public static URI build(String user, String host, Integer port) {
        try {
            return new URI("ssh", TextUtils.isEmpty(user) ? null : user, host, port == null ? 22 : port, null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
