/*
 * Plain holder of a user name, password and optional key. patchIdentity merges in missing values
 * from another identity.
 */
package com.server.auditor.ssh.client.models;

/**
 * The credentials of an ssh connection: user name, password and an optional key.
 */
public class Identity {
    private String mUsername;
    private String mPassword;
    private SshKey mSshKey;

    public Identity(String username, String password, SshKey sshKey) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public SshKey getSshKey() {
        return mSshKey;
    }

    /**
     * Only fills what this identity lacks, as TelnetIdentity.patchTelnetIdentity does.
     */
    public void patchIdentity(Identity identity) {
        // A null source changes nothing. Empty strings count as missing: a user name of "" with a
        // source user name of "root" becomes "root", while a password that is already set is kept.
        // The key is taken only when this one is null.
        if (identity != null) {
            if (android.text.TextUtils.isEmpty(mUsername)) {
                mUsername = identity.getUsername();
            }
            if (android.text.TextUtils.isEmpty(mPassword)) {
                mPassword = identity.getPassword();
            }
            if (mSshKey == null) {
                mSshKey = identity.getSshKey();
            }
        }
    }
}
