/*
 * Models one session target: alias, address, protocol type, and the ssh, telnet or local
 * properties that go with it, plus the status, error and time of the latest attempt. Display
 * values such as color scheme, charset and header text are read from the remote properties that
 * getRemoteProperties picks, falling back to fields on the connection itself. The copy constructor
 * and cloneConnection produce separate objects for new sessions. Subclasses assign the protected
 * ids directly.
 */
package com.server.auditor.ssh.client.models.connections;

import android.text.TextUtils;

import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.os.HostOsTypes;
import com.server.auditor.ssh.client.utils.DateFormatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * Everything needed to open a session: address, protocol properties and the state of the last
 * attempt. Only the properties of the connection's type are set.
 */
public class Connection {
    protected long mId;
    /**
     * Boxed, so a connection with no saved host can report null.
     */
    protected Long mHostId;
    private String mAlias;
    private String mHost;
    private ConnectionType mType;
    /**
     * Starts as remote. Only the main constructor switches it to local, and only for the local
     * type; setType leaves it unchanged.
     */
    private ConnectionHostType mHostType = ConnectionHostType.remote;
    private SshProperties mSshProperties;
    private TelnetProperties mTelnetProperties;
    private LocalProperties mLocalProperties;
    private String mColorScheme;
    private String mCharset;
    private ConnectionStatus mConnectionStatus = ConnectionStatus.connecting;
    private String mErrorMessage;
    /**
     * Stamped with the time the object is built, formatted by DateFormatter.
     */
    private String mCreatedAt = DateFormatter.format(new Date());
    private HostOsTypes.OsModelType mOsModelType = HostOsTypes.OsModelType.none;

    public Connection(String alias, String host, ConnectionType type, SshProperties sshProperties,
                      TelnetProperties telnetProperties, LocalProperties localProperties) {
        mAlias = alias;
        mHost = host;
        mType = type;
        mSshProperties = sshProperties;
        mTelnetProperties = telnetProperties;
        mLocalProperties = localProperties;
        if (type == ConnectionType.local) {
            mHostType = ConnectionHostType.local;
        }
    }

    /**
     * Copies every field; the properties are copied too, so edits of the copy stay its own.
     */
    public Connection(Connection other) {
        mId = other.mId;
        mHostId = other.getHostId();
        mAlias = other.mAlias;
        mHost = other.mHost;
        mType = other.mType;
        mHostType = other.mHostType;
        // SshProperties and TelnetProperties get new objects, but those copies share their
        // identity with the source. Local properties are the same object, or whatever an override
        // of getLocalProperties returns.
        mSshProperties = other.mSshProperties != null ? new SshProperties(other.mSshProperties) : null;
        mTelnetProperties = other.mTelnetProperties != null ? new TelnetProperties(other.mTelnetProperties) : null;
        mLocalProperties = other.getLocalProperties();
        mColorScheme = other.mColorScheme;
        mCharset = other.mCharset;
        mConnectionStatus = other.mConnectionStatus;
        mErrorMessage = other.mErrorMessage;
        mCreatedAt = other.mCreatedAt;
        mOsModelType = other.mOsModelType;
    }

    /**
     * A fresh attempt at the same place: status and error start over.
     */
    public Connection cloneConnection() {
        // The copy keeps ids, address, type and properties. Its status is reset to connecting, its
        // error is cleared and it gets the current time, so a retry does not carry the last
        // attempt's outcome.
        Connection clone = new Connection(this);
        clone.mConnectionStatus = ConnectionStatus.connecting;
        clone.mErrorMessage = null;
        clone.mCreatedAt = DateFormatter.format(new Date());
        return clone;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * The id of the saved host this connection came from, or null.
     */
    public Long getHostId() {
        return mHostId;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getHost() {
        return mHost;
    }

    public ConnectionType getType() {
        return mType;
    }

    public void setType(ConnectionType type) {
        mType = type;
    }

    public ConnectionHostType getHostType() {
        return mHostType;
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    public void setSshProperties(SshProperties sshProperties) {
        mSshProperties = sshProperties;
    }

    /**
     * Never null: a connection without ssh properties gets empty ones on the default port.
     */
    public SshProperties getSafeSshProperties() {
        // Returns a new object on each call, so changes made to it are not stored in this
        // connection. Its port resolves to 22.
        return mSshProperties != null ? mSshProperties : new SshProperties(null, null);
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    public void setTelnetProperties(TelnetProperties telnetProperties) {
        mTelnetProperties = telnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    private ConnectionRemoteProperties getRemoteProperties() {
        // Telnet connections use only telnet properties, even when those are null. Every other
        // type prefers ssh and falls back to telnet, so a both_ssh_telnet connection with both set
        // reads its ssh values.
        if (mType == ConnectionType.telnet) {
            return mTelnetProperties;
        }
        return mSshProperties != null ? mSshProperties : mTelnetProperties;
    }

    public String getColorScheme() {
        ConnectionRemoteProperties properties = getRemoteProperties();
        // The property value wins when it is set. If the chosen properties hold no scheme, the
        // connection's own field is returned instead.
        return properties != null && properties.getColorScheme() != null ? properties.getColorScheme() : mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        // Writes to both places, so getColorScheme returns the new value whichever of the two it
        // reads.
        mColorScheme = colorScheme;
        ConnectionRemoteProperties properties = getRemoteProperties();
        if (properties != null) {
            properties.setColorScheme(colorScheme);
        }
    }

    public String getCharset() {
        ConnectionRemoteProperties properties = getRemoteProperties();
        // Uses the same order as getColorScheme: the properties' charset first, otherwise the
        // connection's field.
        return properties != null && properties.getCharset() != null ? properties.getCharset() : mCharset;
    }

    /**
     * ssh://user@host:port for ssh connections, telnet://host:port for telnet; null for local
     * ones or an address that is not a valid URI.
     */
    public URI getUri() {
        try {
            if (mType == ConnectionType.ssh || (mType != ConnectionType.telnet && mSshProperties != null)) {
                SshProperties ssh = getSafeSshProperties();
                String user = TextUtils.isEmpty(ssh.getUser()) ? null : ssh.getUser();
                return new URI("ssh", user, mHost, ssh.getPortOrDefaultValue(), null, null, null);
            } else if (mType == ConnectionType.telnet && mTelnetProperties != null) {
                // A telnet connection without telnet properties skips this branch and falls
                // through to null.
                return new URI("telnet", null, mHost, mTelnetProperties.getPortOrDefaultValue(), null, null, null);
            }
        } catch (URISyntaxException e) {
            // An address that cannot form a valid URI gives null instead of throwing.
            return null;
        }
        return null;
    }

    /**
     * "user@address" when a user is set, otherwise the address.
     */
    public String getHeaderText() {
        ConnectionRemoteProperties properties = getRemoteProperties();
        // The user comes from the properties getRemoteProperties picks. User "admin" with address
        // "srv" gives "admin@srv"; a missing or empty user gives just "srv".
        String user = properties != null ? properties.getUser() : null;
        return TextUtils.isEmpty(user) ? mHost : user + "@" + mHost;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public HostOsTypes.OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(HostOsTypes.OsModelType osModelType) {
        mOsModelType = osModelType;
    }
}
