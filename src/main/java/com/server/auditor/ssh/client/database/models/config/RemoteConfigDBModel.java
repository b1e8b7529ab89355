/*
 * Maps the shared columns of an ssh or telnet config row between a database Cursor and
 * ContentValues, on top of the columns SyncableModel handles. The Cursor constructor reads the
 * same column names that toContentValues writes, so a model that is written and then read back
 * keeps its values. The concrete subclasses add no columns and only stand for the table.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SyncableModel;

/**
 * A row of the ssh_config or telnet_config table. A null port means the protocol's default.
 */
public abstract class RemoteConfigDBModel extends SyncableModel {

    /**
     * Integer rather than int, so a row with no port can hold null, and toContentValues then
     * writes it as a null column value.
     */
    private Integer mPort;
    private String mUsername;
    private String mPassword;
    private String mColorScheme;
    private String mCharset;

    protected RemoteConfigDBModel(Integer port, String username, String password, String colorScheme,
                                  String charset) {
        mPort = port;
        mUsername = username;
        mPassword = password;
        mColorScheme = colorScheme;
        mCharset = charset;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
     * cursor's projection must include all five of these columns.
     */
    protected RemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mPort = getIntOrNull(cursor, "port");
        mUsername = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        mPassword = cursor.getString(cursor.getColumnIndexOrThrow("password"));
        mColorScheme = cursor.getString(cursor.getColumnIndexOrThrow("color_scheme"));
        mCharset = cursor.getString(cursor.getColumnIndexOrThrow("charset"));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the superclass values so its columns are kept, then adds this row's five
        // columns under the names the Cursor constructor reads.
        ContentValues values = super.toContentValues();
        values.put("port", mPort);
        values.put("username", mUsername);
        values.put("password", mPassword);
        values.put("color_scheme", mColorScheme);
        values.put("charset", mCharset);
        return values;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getCharset() {
        return mCharset;
    }
}
