/*
 * Ssh settings: the shared remote fields plus an Identity and an optional startup snippet, with 22
 * as the default port. User, password and key are read through the identity and are null when
 * there is none.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.Snippet;
import com.server.auditor.ssh.client.models.SshKey;

public class SshProperties extends ConnectionRemoteProperties {
    private Identity mIdentity;
    private Snippet mStartupSnippet;

    public SshProperties(Integer port, Identity identity) {
        super(port);
        mIdentity = identity;
    }

    public SshProperties(SshProperties other) {
        super(other);
        // The copy gets its own port and display fields but shares the Identity and Snippet
        // objects. A patchIdentity call on that identity is therefore visible through both copies.
        mIdentity = other.mIdentity;
        mStartupSnippet = other.mStartupSnippet;
    }

    @Override
    protected int getDefaultPort() {
        return 22;
    }

    @Override
    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    @Override
    public String getUser() {
        return mIdentity != null ? mIdentity.getUsername() : null;
    }

    @Override
    public String getPassword() {
        return mIdentity != null ? mIdentity.getPassword() : null;
    }

    public SshKey getSshKey() {
        return mIdentity != null ? mIdentity.getSshKey() : null;
    }

    public Snippet getStartupSnippet() {
        return mStartupSnippet;
    }
}
