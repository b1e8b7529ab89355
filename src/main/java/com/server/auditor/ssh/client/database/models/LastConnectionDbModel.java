/*
 * Turns a recent connection into a database row and back again. One constructor copies an
 * ActiveConnection's fields, picking a single property set and encrypting its secrets. Another
 * reads the same fields from a Cursor row, and toContentValues writes them out under the column
 * names that constructor reads, so the two must stay in step or a column is lost on the round
 * trip. Secrets are held and returned in their stored form, with no decryption here.
 * equalConnectionUri lets callers match two entries by title, user, host and port.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.AesCryptor;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.utils.StringCodec;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.Date;

public class LastConnectionDbModel extends SyncableModel {

    /**
     * One cryptor is shared by every instance, and only the connection constructor uses it,
     * passing each secret through StringCodec.encode before encryption.
     */
    private static final Cryptor sCryptor = new AesCryptor();
    private String mTitle;
    private String mUserName;
    private String mHost;
    /**
     * Stays null for local connections and for rows whose port column is NULL, and toContentValues
     * writes it back as NULL.
     */
    private Integer mPort = null;
    private String mMoshServerCommand = null;
    private boolean mUseMosh = false;
    /**
     * Starts as an empty string, which a local connection keeps, since only the SSH and telnet
     * branches set it.
     */
    private String mPassword = "";
    private String mPassphrase = null;
    private String mPrivateKey = null;
    private String mConnectionType;
    private String mStartupCommand = null;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private String mLocalShellPath = null;
    /**
     * Holds the local argv entries joined with commas, or null when there were none.
     */
    private String mLocalShellArgc = null;
    private String mHostOsName = null;
    /**
     * Holds the ordinal of the connection's status enum, so reordering that enum's constants
     * changes what stored rows mean.
     */
    private int mConnectionStatus = 0;
    private String mErrorMessage = null;
    /**
     * Defaults to the moment the object is made, but both constructors overwrite it.
     */
    private String mCreatedAt = DateFormatter.format(new Date());

    public LastConnectionDbModel(ActiveConnection connection) {
        mTitle = connection.getAlias();
        // Stored as the enum constant's name rather than its ordinal.
        mConnectionType = connection.getType().name();

        SshProperties sshProperties = connection.getSshProperties();
        TelnetProperties telnetProperties = connection.getTelnetProperties();
        LocalProperties localProperties = connection.getLocalProperties();

        // Only one property set is used, checked in this order, so SSH wins over telnet and telnet
        // over local; a telnet connection of a host with both sets takes its telnet set.
        if (sshProperties != null && connection.getType() != ConnectionType.telnet) {
            mUserName = sshProperties.getUser();

            mPassword = sCryptor.encrypt(StringCodec.encode(sshProperties.getPassword()));

            // Without a key, the passphrase and private key stay null rather than being encrypted.
            if (sshProperties.getSshKey() != null) {
                mPassphrase = sCryptor.encrypt(StringCodec.encode(sshProperties.getSshKey().getPassphrase()));
                mPrivateKey = sCryptor.encrypt(StringCodec.encode(sshProperties.getSshKey().getPrivateKey()));
            }

            mPort = sshProperties.getPort();

            if (sshProperties.getStartupSnippet() != null) {
                mStartupCommand = sshProperties.getStartupSnippet().getScript();
            }
            mFontSize = sshProperties.getFontSize();
            mColorScheme = sshProperties.getColorScheme();
            mCharset = sshProperties.getCharset();
        } else if (telnetProperties != null) {
            mUserName = telnetProperties.getUser();
            mPassword = sCryptor.encrypt(StringCodec.encode(telnetProperties.getPassword()));

            mPort = telnetProperties.getPort();

            mFontSize = telnetProperties.getFontSize();
            mColorScheme = telnetProperties.getColorScheme();
            mCharset = telnetProperties.getCharset();
        } else if (localProperties != null) {
            // Local sessions have no user or port, so the user name becomes an empty string and
            // the port is set to null.
            mUserName = "";
            mPort = null;

            mLocalShellPath = localProperties.getLocalPath();
            // A null or empty argv leaves the field null; for example {"-l", "-i"} becomes
            // "-l,-i".
            if (localProperties.getLocalArgv() != null && localProperties.getLocalArgv().length > 0) {
                mLocalShellArgc = TextUtils.join(",",localProperties.getLocalArgv());
            }
        }

        // These fields come from the connection whichever branch ran. The mosh fields are never
        // set here, so rows built this way carry a null command and false.
        mHost = connection.getHost();
        mHostOsName = connection.getOsModelType().name();
        mConnectionStatus = connection.getConnectionStatus().ordinal();
        mErrorMessage = connection.getErrorMessage();
        mCreatedAt = connection.getCreatedAt();
    }

    /**
     * Expects the cursor to sit on a row holding every column named below; title and username are
     * normalised so they are never null afterwards.
     */
    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
        }
        mUserName = cursor.getString(cursor.getColumnIndex("username"));
        if (TextUtils.isEmpty(mUserName)) {
            mUserName = "";
        }
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        // Checks isNull first, so a missing port stays null instead of being read as a number.
        mPort = cursor.isNull(cursor.getColumnIndex("port")) ? null : cursor.getInt(cursor.getColumnIndex("port"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        mPassphrase = cursor.getString(cursor.getColumnIndex("passPhrase"));
        mPrivateKey = cursor.getString(cursor.getColumnIndex("privateKey"));
        mConnectionType = cursor.getString(cursor.getColumnIndex("history_type"));
        mStartupCommand = cursor.getString(cursor.getColumnIndex("start_up_snippet_expression"));
        // Read without that check, so mFontSize is never null after this constructor, unlike
        // mPort.
        mFontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
        mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mLocalShellPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        mLocalShellArgc = cursor.getString(cursor.getColumnIndex("local_shell_argc"));
        mMoshServerCommand = cursor.getString(cursor.getColumnIndex("mosh_server_command"));
        // Any nonzero stored value reads as true.
        mUseMosh = cursor.getInt(cursor.getColumnIndex("use_mosh")) != 0;
        mHostOsName = cursor.getString(cursor.getColumnIndex("host_os"));
        mConnectionStatus = cursor.getInt(cursor.getColumnIndex("connection_status"));
        mErrorMessage = cursor.getString(cursor.getColumnIndex("error_message"));
        mCreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
        // The row id goes into the inherited mId field, which getId returns.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the superclass's values and then adds this class's columns; mId is not added
        // here.
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUserName);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("password", mPassword);
        values.put("passPhrase", mPassphrase);
        values.put("privateKey", mPrivateKey);
        values.put("history_type", mConnectionType);
        values.put("start_up_snippet_expression", mStartupCommand);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("local_shell_path", mLocalShellPath);
        values.put("local_shell_argc", mLocalShellArgc);
        values.put("host_os", mHostOsName);
        values.put("connection_status", mConnectionStatus);
        values.put("error_message", mErrorMessage);
        values.put("mosh_server_command", mMoshServerCommand);
        values.put("use_mosh", mUseMosh);
        // A null or empty created-at leaves the key out, so an insert doesn't set that column and
        // an update keeps the value already stored.
        if (!TextUtils.isEmpty(mCreatedAt)) {
            values.put("created_at", mCreatedAt);
        }
        return values;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    /**
     * Returns the stored form; when built from a connection this is the encoded, encrypted
     * password, and nothing here decrypts it.
     */
    public String getPassword() {
        return mPassword;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getStartupCommand() {
        return mStartupCommand;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public String getLocalShellPath() {
        return mLocalShellPath;
    }

    public String getLocalShellArgc() {
        return mLocalShellArgc;
    }

    public String getHostOsName() {
        return mHostOsName;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * True when title, user name and host match, with TextUtils.equals treating two nulls as
     * equal, and the ports are either both null or equal. For example, two entries alike except
     * for ports 22 and null give false. Type, secrets and status are not compared, and model must
     * not be null.
     */
    public boolean equalConnectionUri(LastConnectionDbModel model) {
        return TextUtils.equals(mTitle, model.getTitle())
                && TextUtils.equals(mUserName, model.getUserName())
                && TextUtils.equals(mHost, model.getHost())
                ? mPort != null ? mPort.equals(model.getPort())
                : (model.getPort() == null) : false;

    }
}
