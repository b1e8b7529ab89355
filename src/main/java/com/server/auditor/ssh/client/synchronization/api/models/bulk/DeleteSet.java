/*
 * Lists, under the JSON key hosts, the server ids of hosts to remove locally;
 * BulkDataMergeService.deleteItems takes it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Server ids of the items the server has deleted.
 */
public class DeleteSet {

    @SerializedName("hosts")
    public List<Long> hosts = new ArrayList<>();
}
