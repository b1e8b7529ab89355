/*
 * Turns a stored history row into a Connection that can be opened again and passed between
 * components as a Parcelable. The public constructor decrypts the stored password with AesCryptor
 * and decodes it with StringCodec. The private constructor then builds only the properties that
 * match the row's type. The raw port, user, password and shell path are also kept in fields, so
 * writeToParcel can write them back without reading them from the properties.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.AesCryptor;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.os.HostOsTypes;
import com.server.auditor.ssh.client.utils.StringCodec;

/**
 * A history entry as a connection that can be opened again: its secrets are decrypted and
 * decoded back to plain text.
 */
public class UsedHost extends Connection implements Parcelable {
    /**
     * One cryptor shared by every instance. Only the public constructor uses it.
     */
    private static final Cryptor sCryptor = new AesCryptor();

    private final Integer mPort;
    private final String mUser;
    private final String mPassword;
    private final String mLocalPath;

    public UsedHost(LastConnectionDbModel model) {
        this(model.getId(), model.getTitle(), model.getHost(), model.getConnectionType(), model.getPort(),
                model.getUserName(), StringCodec.decode(sCryptor.decrypt(model.getPassword())),
                model.getLocalShellPath(), model.getLocalShellArgc(), model.getConnectionStatus(),
                model.getErrorMessage(), model.getCreatedAt(), model.getHostOsName(), model.getColorScheme(),
                model.getCharset());
    }

    private UsedHost(long id, String title, String host, String type, Integer port, String user, String password,
                     String localPath, String localArgv, int status, String error, String createdAt, String os,
                     String colorScheme, String charset) {
        // ConnectionType.valueOf throws for an unknown or null type name. The type "ssh" yields
        // SshProperties with a key-less Identity, and "telnet" yields TelnetProperties. Local
        // properties exist whenever a shell path is set, and their argument string is split at
        // commas.
        super(title, host, ConnectionType.valueOf(type),
                ConnectionType.valueOf(type) == ConnectionType.ssh ? new SshProperties(port, new Identity(user, password, null)) : null,
                ConnectionType.valueOf(type) == ConnectionType.telnet ? new TelnetProperties(port, new TelnetIdentity(user, password, false)) : null,
                localPath != null ? new LocalProperties(localPath, localArgv != null ? TextUtils.split(localArgv, ",") : null) : null);
        mId = id;
        mPort = port;
        mUser = user;
        mPassword = password;
        mLocalPath = localPath;
        // The status is stored as an ordinal, so it must follow the current ConnectionStatus
        // order. An index outside that order throws ArrayIndexOutOfBoundsException.
        setConnectionStatus(ConnectionStatus.values()[status]);
        setErrorMessage(error);
        setCreatedAt(createdAt);
        // A null OS name keeps the default none. Any other value must be an exact OsModelType
        // name, or valueOf throws.
        if (os != null) {
            setOsModelType(HostOsTypes.OsModelType.valueOf(os));
        }
        if (colorScheme != null) {
            setColorScheme(colorScheme);
        }
        // The charset is stored only on the ssh or telnet properties, so an entry that has neither
        // keeps no charset.
        if (getSshProperties() != null) {
            getSshProperties().setCharset(charset);
        } else if (getTelnetProperties() != null) {
            getTelnetProperties().setCharset(charset);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels carry no field names, so this write order must match the read order in
        // createFromParcel exactly. The password is written already decoded, which is why
        // createFromParcel goes through the private constructor and does not decrypt again.
        dest.writeLong(getId());
        dest.writeString(getAlias());
        dest.writeString(getHost());
        dest.writeString(getType().name());
        // writeValue keeps a null port as null, which writeInt could not do.
        dest.writeValue(mPort);
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeString(mLocalPath);
        // Joins the arguments with commas, the same separator the constructor splits on.
        dest.writeString(getLocalProperties() != null && getLocalProperties().getLocalArgv() != null
                ? TextUtils.join(",", getLocalProperties().getLocalArgv()) : null);
        dest.writeInt(getConnectionStatus().ordinal());
        dest.writeString(getErrorMessage());
        dest.writeString(getCreatedAt());
        dest.writeString(getOsModelType().name());
        dest.writeString(getColorScheme());
        dest.writeString(getCharset());
    }

    public static final Creator<UsedHost> CREATOR = new Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in.readLong(), in.readString(), in.readString(), in.readString(),
                    (Integer) in.readValue(Integer.class.getClassLoader()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };
}
