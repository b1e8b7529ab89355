/*
 * Base for the terminal and sftp managers, holding the service, tracker, notifier and the session
 * array the service itself owns, so a manager's changes show through the service's getters. The
 * constructor reads the prompt handler from the service, which is why SessionStorageService builds
 * its managers in onCreate, once the handler field exists. The helpers check credentials before
 * connecting, turn a prompt's answers into connection settings, and log the open ids after a
 * change.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notifications.SessionNotifier;
import com.valmenex.terminal.logging.TerminalLog;

/**
 * What the terminal and sftp session managers share: the service, the sessions by id, and the
 * rules for credentials and connection types.
 */
public abstract class AbstractSessionManager<T> {
    protected final SessionStorageService service;
    protected final SessionTracker sessionTracker;
    protected final SessionNotifier connectionNotifier;
    /**
     * The service's own array, not a copy, so adds and removes here are what the service reads.
     */
    protected final SparseArray<T> sessions;
    protected final Handler promptHandler;

    protected AbstractSessionManager(SessionStorageService service, SessionTracker sessionTracker,
                                     SessionNotifier notifier, SparseArray<T> sessions) {
        this.service = service;
        this.sessionTracker = sessionTracker;
        this.connectionNotifier = notifier;
        this.sessions = sessions;
        this.promptHandler = service.getPromptHandler();
    }

    /**
     * An ssh connection needs a user name; without one the user is asked for name and password,
     * and the answer comes back through the prompt's listener.
     */
    protected boolean isReadyToConnect(Connection connection, SshUserInfo userInfo) {
        String user = connection.getSafeSshProperties().getUser();
        // TextUtils.isEmpty treats null and "" alike; both raise the prompt and return false, so
        // the caller must wait for the listener instead of connecting.
        if (TextUtils.isEmpty(user)) {
            userInfo.requestIdentity();
            return false;
        }
        return true;
    }

    /**
     * A copy of the connection whose ssh identity takes the given user and password, keeping
     * what the identity lacks from the old one.
     */
    protected Connection applyIdentity(Identity identity, Connection connection) {
        // Both connection and properties are copied, so the caller's connection keeps its old
        // identity.
        Connection result = new Connection(connection);
        SshProperties sshProperties = new SshProperties(connection.getSafeSshProperties());
        // Built fresh from the answer, so patchIdentity fills this copy and never writes into the
        // identity the answer came in.
        Identity merged = new Identity(identity.getUsername(), identity.getPassword(), identity.getSshKey());
        merged.patchIdentity(sshProperties.getIdentity());
        sshProperties.setIdentity(merged);
        result.setSshProperties(sshProperties);
        return result;
    }

    /**
     * Sets the chosen type. A connection turned to telnet gets telnet properties if it has none,
     * and its telnet identity takes what it lacks from the ssh credentials.
     */
    protected void applyConnectionType(Connection connection, ConnectionType connectionType) {
        // Changes the connection in place, unlike applyIdentity, which returns a copy.
        connection.setType(connectionType);
        if (connectionType == ConnectionType.telnet) {
            if (connection.getTelnetProperties() == null) {
                // Either path leaves an identity to patch: one when there are no telnet properties
                // at all, the other when properties exist without an identity.
                connection.setTelnetProperties(new TelnetProperties(null, new TelnetIdentity()));
            } else if (connection.getTelnetProperties().getIdentity() == null) {
                connection.getTelnetProperties().setIdentity(new TelnetIdentity());
            }
            SshProperties ssh = connection.getSafeSshProperties();
            // The ssh user and password are wrapped in a TelnetIdentity and patched in.
            connection.getTelnetProperties().getIdentity().patchTelnetIdentity(
                    new TelnetIdentity(ssh.getUser(), ssh.getPassword(), false));
        }
    }

    /**
     * Keeps the service's session log current with the ids still open.
     */
    protected void onSessionsChanged() {
        // Keys are appended in ascending order, each followed by a space, e.g. ids 3 and 7 give "3
        // 7 ", and the subclass's simple name tags the log entry.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < sessions.size(); i++) {
            ids.append(sessions.keyAt(i)).append(' ');
        }
        TerminalLog.append(service.getSessionLog(), getClass().getSimpleName(), "sessions: " + ids);
    }
}
