/*
 * Telnet settings: the shared remote fields plus a TelnetIdentity, with 23 as the default port.
 * User and password come from the identity and are null when there is none.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.TelnetIdentity;

public class TelnetProperties extends ConnectionRemoteProperties {
    private TelnetIdentity mIdentity;

    public TelnetProperties(Integer port, TelnetIdentity identity) {
        super(port);
        mIdentity = identity;
    }

    public TelnetProperties(TelnetProperties other) {
        super(other);
        // The identity object is shared with the source, not copied.
        mIdentity = other.mIdentity;
    }

    @Override
    protected int getDefaultPort() {
        return 23;
    }

    @Override
    public TelnetIdentity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(TelnetIdentity identity) {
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
}
