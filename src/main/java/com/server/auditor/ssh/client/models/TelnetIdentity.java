/*
 * Holds a telnet login's title, username, password, optional database id and visibility flag, and
 * carries them across Android Parcel boundaries. The Parcel constructor reads fields in the same
 * order that writeToParcel writes them. patchTelnetIdentity fills missing credentials from another
 * identity, and getId reports -1 when no database id is set.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TelnetIdentity implements Parcelable {

    private String mTitle;
    private String mUsername;
    private Long mDbId = null;
    private boolean mIsVisible;
    private String mPassword;


    public TelnetIdentity() {

    }

    protected TelnetIdentity(Parcel in) {
        mTitle = in.readString();
        mUsername = in.readString();
        // readValue restores a null id when writeValue wrote null, so an identity without a
        // database id stays without one after a round trip.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        // Any nonzero byte reads as visible; writeToParcel writes 1 or 0.
        mIsVisible = in.readByte() != 0;
        mPassword = in.readString();
    }

    public static final Creator<TelnetIdentity> CREATOR = new Creator<TelnetIdentity>() {
        @Override
        public TelnetIdentity createFromParcel(Parcel in) {
            return new TelnetIdentity(in);
        }

        @Override
        public TelnetIdentity[] newArray(int size) {
            return new TelnetIdentity[size];
        }
    };

    public TelnetIdentity(String title, String username, String password, long dbId, boolean isVisible) {
        mPassword = password;
        mTitle = title;
        mUsername = username;
        mDbId = dbId;
        mIsVisible = isVisible;
    }

    /**
     * No database id is set here, so getId returns -1 for identities built this way.
     */
    public TelnetIdentity(String username, String password, boolean isFromTempSession) {
        mTitle = "invisible";
        mPassword = password;
        mUsername = username;
        mIsVisible = isFromTempSession;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order string, string, value, byte, string must stay identical to the Parcel
        // constructor, or fields are read back into the wrong members.
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeValue(mDbId);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeString(mPassword);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setVisible(boolean isVisible) {
        this.mIsVisible = isVisible;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public long getId() {
        return mDbId == null ? -1 : mDbId;
    }

    /**
     * Only blank fields are filled, where null or empty counts as blank. If this has username
     * "root" and an empty password, and the argument has "admin" and "pw", the username stays
     * "root" and the password becomes "pw". A null argument changes nothing.
     */
    public void patchTelnetIdentity(TelnetIdentity identity) {
        if (identity != null) {
            if (TextUtils.isEmpty(this.getUsername())) {
                this.setUsername(identity.getUsername());
            }
            if (TextUtils.isEmpty(this.getPassword())) {
                this.setPassword(identity.getPassword());
            }
        }
    }
}
