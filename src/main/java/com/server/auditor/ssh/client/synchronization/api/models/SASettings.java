/*
 * Carries three user settings (terminal color scheme, identity-sync flag and SSH agent forwarding)
 * between the device's default shared preferences, the sync API's JSON and Android parcels. The
 * Context constructor reads the current preferences into the fields, turning the client scheme
 * name into its API form. apply writes the fields back, converting the scheme the other way.
 * writeToParcel and the Parcel constructor must keep the same order: the scheme string first, then
 * a two-element boolean array.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.valmenex.terminal.colorscheme.ColorSchemes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;

public class SASettings implements Parcelable {

    /**
     * Holds the API form of the scheme name, not the client name stored in preferences.
     */
    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName("synchronize_key")
    private boolean mSynchronizeKey;

    @Expose
    @SerializedName("agent_forwarding")
    private boolean mAgentForwarding;

    public SASettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the default scheme name when the preference has never been set.
        String colorSchemeName = preferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
        mColorScheme = VariablesConverter.deconvertToAPIColorScheme(colorSchemeName);
        // Taken from SyncServiceHelper rather than from the preferences read above.
        mSynchronizeKey = SyncServiceHelper.isIdentitySynced();
        mAgentForwarding = preferences.getBoolean("use_ssh_agent_forwarding", false);
    }

    /**
     * Leaves the scheme null and both flags false until they are filled in some other way.
     */
    public SASettings(){
    }

    public SASettings(Parcel in) {
        mColorScheme = in.readString();
        // Must be length 2, matching writeToParcel; Parcel.readBooleanArray throws if the written
        // length differs from the destination length.
        boolean values [] = new boolean[2];
        in.readBooleanArray(values);
        mSynchronizeKey = values[0];
        mAgentForwarding = values[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mColorScheme);
        out.writeBooleanArray(new boolean[] {mSynchronizeKey, mAgentForwarding});
    }

    public static final Creator<SASettings> CREATOR = new Creator<SASettings>() {
        public SASettings createFromParcel(Parcel in) {
            return new SASettings(in);
        }

        public SASettings[] newArray(int size) {
            return new SASettings[size];
        }
    };

    public String getColorScheme() {
        return mColorScheme;
    }

    /**
     * Reverses the Context constructor, so building from a Context and then calling apply rewrites
     * the same values.
     */
    public void apply(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("color_scheme_settings", VariablesConverter.convertToClientColorScheme(getColorScheme()));
        // The identity-sync flag is stored under a key from string resources, while the other two
        // use literal keys.
        editor.putBoolean(context.getString(R.string.settings_key_sync_identities), mSynchronizeKey);
        editor.putBoolean("use_ssh_agent_forwarding", mAgentForwarding);
        // Saves asynchronously; the new values are visible in memory as soon as this returns.
        editor.apply();
    }

}
