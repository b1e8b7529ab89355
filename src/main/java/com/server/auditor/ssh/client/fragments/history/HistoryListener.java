/*
 * Handles actions from the history list. It connects through SshConnector, passes remove, save and
 * host creation to the ConnectionManager it was built with, and bulk-deletes history rows straight
 * through the LastConnectionDBAdapter. Bulk deletion posts a single HistoryUpdatedEvent
 * afterwards, which HistoryDetailsFragment listens for. Saving a host also sends an analytics
 * event labelled by how the connection is configured.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionsListener;
import com.server.auditor.ssh.client.interfaces.ConnectionManager;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.SshConnector;

import java.util.List;

public class HistoryListener implements ConnectionActionsListener {
    private final Context context;
    private final ConnectionManager connectionManager;

    public HistoryListener(Context context, ConnectionManager connectionManager) {
        this.context = context;
        this.connectionManager = connectionManager;
    }

    @Override
    public void onConnect(Connection usedHost) {
        SshConnector.connect(context, usedHost);
    }

    @Override
    public void onItemSelected(long id) {
        // Do nothing
    }

    @Override
    public void onRemove(Connection usedHost) {
        connectionManager.remove(usedHost);
    }

    @Override
    public void onSave(Connection usedHost) {
        connectionManager.save(usedHost);
    }

    @Override
    public void onDeleteMany(long[] ids) {
        for (long id : ids) {
            removeHistoryEntry(id);
        }

        // Posted once after the whole loop, even for an empty array, so listeners refresh once
        // rather than once per row.
        BusProvider.getInstance().post(new HistoryUpdatedEvent());
    }

    @Override
    public void onHostSaved(Connection usedHost, long id) {
        connectionManager.saveHost((UsedHost) usedHost);
        trackStart(usedHost);
    }

    /**
     * Label precedence: a local path wins, then an ssh key versus a password, otherwise "Without
     * Config". For example, SSH properties with a null key give "Connection with Password".
     */
    private void trackStart(Connection connection) {
        SshProperties sshProperties = connection.getSshProperties();
        LocalProperties localProperties = connection.getLocalProperties();
        String label = "Without Config";
        if (localProperties != null && localProperties.getLocalPath() != null) {
            label = "Local Connection";
        } else if (sshProperties != null) {
            label = sshProperties.getSshKey() == null ?
                    "Connection with Password" :
                    "Connection with SSH-key";
        }
        AnalyticsTracker.getInstance().sendEvent("History",
                "Start Connection Clicked",
                label,
                0L);
    }

    /**
     * Deletes a run of rows starting at the selected one, in the order getItemsListBefore returns
     * them, for as long as each row equals it by connection URI.
     */
    private void removeHistoryEntry(long id) {
        LastConnectionDBAdapter connectionDBAdapter = App.getInstance().getLastConnectionDBAdapter();
        LastConnectionDbModel connectionModel = connectionDBAdapter.getItemByLocalId(id);
        List<LastConnectionDbModel> connectionModels = connectionDBAdapter.getItemsListBefore(connectionModel.getCreatedAt());
        // Rows of the same second may come first; the run starts at the selected row.
        while (!connectionModels.isEmpty() && connectionModels.get(0).getId() != connectionModel.getId()) {
            connectionModels.remove(0);
        }

        //Remove equal connections
        for (LastConnectionDbModel model : connectionModels) {
            if (connectionModel.equalConnectionUri(model)) {
                connectionDBAdapter.removeItemByLocalId(model.getId());
            } else {
                break;
            }
        }
    }
}
