/*
 * Holds one autocomplete command entry as Gson maps it: server id, command text, rating and update
 * time. The id and update time are boxed and start null, so a missing JSON value stays null
 * instead of reading as 0, while a missing rating becomes 0.
 */
package com.server.auditor.ssh.client.synchronization.api.models.autocomplete;

import com.google.gson.annotations.SerializedName;

public class DictionaryItem {

    @SerializedName("id")
    private Integer mId = null;

    @SerializedName("command")
    private String mCommand;

    @SerializedName("rating")
    private int mRating;

    @SerializedName("updated_at")
    private Long mUpdatedAt = null;

    public Integer getId() {
        return mId;
    }

    public String getCommand() {
        return mCommand;
    }

    public int getRating() {
        return mRating;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }
}
