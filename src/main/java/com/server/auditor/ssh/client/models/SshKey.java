/*
 * Immutable pair of private key text and its passphrase, reached through Identity.getSshKey and
 * SshProperties.getSshKey.
 */
package com.server.auditor.ssh.client.models;

public class SshKey {
    private final String mPrivateKey;
    private final String mPassphrase;

    public SshKey(String privateKey, String passphrase) {
        mPrivateKey = privateKey;
        mPassphrase = passphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPassphrase() {
        return mPassphrase;
    }
}
