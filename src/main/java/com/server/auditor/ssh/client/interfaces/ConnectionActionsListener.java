/*
 * Callbacks a connection list sends to its owner. Single rows travel as Connection objects, while
 * selection and bulk deletes use row ids. onHostSaved pairs a connection with its new id.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * What a list of connections can do with its rows.
 */
public interface ConnectionActionsListener {
    void onConnect(Connection connection);

    void onItemSelected(long id);

    void onRemove(Connection connection);

    void onSave(Connection connection);

    void onDeleteMany(long[] ids);

    void onHostSaved(Connection connection, long id);
}
