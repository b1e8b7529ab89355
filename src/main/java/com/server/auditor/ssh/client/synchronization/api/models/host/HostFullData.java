/*
 * Mirrors one host object from the sync JSON, filled by Gson through the SerializedName keys and
 * read only through getters. Ids are boxed Longs and references are WithRecourseId objects, so any
 * field whose key is absent or null stays null and callers must check before unboxing.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

/**
 * A host as the server sends it. local_id is this device's row id when the host was made here.
 */
public class HostFullData {

    @SerializedName("id")
    private Long mId;

    /**
     * A boxed Long, so a host with no local row here reads as null rather than 0.
     */
    @SerializedName("local_id")
    private Long mLocalId;

    @SerializedName("label")
    private String mLabel;

    @SerializedName("icon")
    private String mIcon;

    @SerializedName("address")
    private String mAddress;

    @SerializedName("os_name")
    private String mOsName;

    /**
     * Each of these three references carries only a server id, read through getId(), never the
     * linked item's own fields.
     */
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfig;

    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfig;

    @SerializedName("group")
    private WithRecourseId mGroup;

    /**
     * Kept as the raw server string; DateFormatter.convertServerDate can turn that form into the
     * app's form.
     */
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @SerializedName("interaction_date")
    private String mInteractionDate;

    public Long getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getOsName() {
        return mOsName;
    }

    public WithRecourseId getSshConfig() {
        return mSshConfig;
    }

    public WithRecourseId getTelnetConfig() {
        return mTelnetConfig;
    }

    public WithRecourseId getGroup() {
        return mGroup;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }
}
