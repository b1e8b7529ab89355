/*
 * Wraps the single id field of a nested JSON object; getId() is null when the id was absent.
 */
package com.server.auditor.ssh.client.synchronization.api.submodels;

import com.google.gson.annotations.SerializedName;

/**
 * A reference to another server item by its server id.
 */
public class WithRecourseId {

    @SerializedName("id")
    private Long mId;

    public Long getId() {
        return mId;
    }
}
