/*
 * Shared base for ssh and telnet settings: port, font size, color scheme and charset. Each
 * subclass supplies its default port and its identity.
 */
package com.server.auditor.ssh.client.models.properties;

/**
 * What ssh and telnet connections share. A null port means the protocol's default.
 */
public abstract class ConnectionRemoteProperties {
    private Integer mPort;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;

    protected ConnectionRemoteProperties(Integer port) {
        mPort = port;
    }

    /**
     * Copies all four shared fields. The subclass copy constructors then add their identity.
     */
    protected ConnectionRemoteProperties(ConnectionRemoteProperties other) {
        mPort = other.mPort;
        mFontSize = other.mFontSize;
        mColorScheme = other.mColorScheme;
        mCharset = other.mCharset;
    }

    protected abstract int getDefaultPort();

    public abstract Object getIdentity();

    public abstract String getUser();

    public abstract String getPassword();

    public Integer getPort() {
        return mPort;
    }

    public int getPortOrDefaultValue() {
        // Both null and 0 mean the default. Port 0 gives 22 on ssh and 23 on telnet, while 2222
        // stays 2222.
        return mPort == null || mPort == 0 ? getDefaultPort() : mPort;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }
}
