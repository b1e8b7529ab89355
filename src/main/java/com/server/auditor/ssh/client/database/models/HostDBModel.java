/*
 * Maps one hosts row to and from ContentValues, on top of the sync fields of SyncableModel.
 * References to configs and the group are nullable Long local ids, set by the long setters and
 * cleared by the reset methods, so a stored NULL stays distinct from an id. The OS type is stored
 * by enum name and never held as null.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.os.HostOsTypes;

/**
 * A row of the hosts table. Config and group references are local ids, null when absent.
 */
public class HostDBModel extends SyncableModel {

    private String mLabel;
    private String mIcon;
    private String mAddress;
    /**
     * Defaults to none so toContentValues can always call name() on it.
     */
    private HostOsTypes.OsModelType mOsModelType = HostOsTypes.OsModelType.none;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private Long mGroupId;
    private String mInteractionDate;

    /**
     * The OS type starts as none; configs, group and interaction date start as null.
     */
    public HostDBModel(String label, String icon, String address) {
        mLabel = label;
        mIcon = icon;
        mAddress = address;
    }

    public HostDBModel(Cursor cursor) {
        super(cursor);
        mLabel = cursor.getString(cursor.getColumnIndexOrThrow("label"));
        mIcon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        // A missing or unknown name reads back as none rather than failing the whole row.
        mOsModelType = toOsModelType(cursor.getString(cursor.getColumnIndexOrThrow("os")));
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
        mGroupId = getLongOrNull(cursor, "group_id");
        // Stored and returned as text, without parsing.
        mInteractionDate = cursor.getString(cursor.getColumnIndexOrThrow("interaction_date"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("label", mLabel);
        values.put("icon", mIcon);
        values.put("address", mAddress);
        // Written by enum constant name, so renaming a constant makes existing rows read back as
        // none.
        values.put("os", mOsModelType.name());
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        values.put("group_id", mGroupId);
        values.put("interaction_date", mInteractionDate);
        return values;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getAddress() {
        return mAddress;
    }

    public HostOsTypes.OsModelType getOsModelType() {
        return mOsModelType;
    }

    /**
     * Null stores none.
     */
    public void setOsModelType(HostOsTypes.OsModelType osModelType) {
        mOsModelType = osModelType != null ? osModelType : HostOsTypes.OsModelType.none;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    /**
     * Takes a primitive, so it cannot clear the id; resetSshConfigId does that.
     */
    public void setSshConfigId(long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public void resetSshConfigId() {
        mSshConfigId = null;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public void resetTelnetConfigId() {
        mTelnetConfigId = null;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public void resetGroupId() {
        mGroupId = null;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    /**
     * A stored name that is missing or unknown reads as none.
     */
    private static HostOsTypes.OsModelType toOsModelType(String name) {
        if (name != null) {
            try {
                // valueOf accepts only the exact, case-sensitive constant name.
                return HostOsTypes.OsModelType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // falls through to none
            }
        }
        return HostOsTypes.OsModelType.none;
    }
}
