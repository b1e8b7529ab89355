/*
 * An Android bound service that owns the session state the session managers share: the terminal
 * and sftp session maps, one log builder, a main-looper handler for prompts, and the port
 * forwarding transports. onCreate builds the notifier and hands the same arrays, tracker and
 * notifier to TerminalSessionManager and SftpSessionManager, so anything that reaches a manager
 * must run after onCreate. Clients bind, take the instance from SessionStorageBinder and call it
 * directly. Port forwarding stays here rather than in a manager: each rule gets its own
 * SshTransport, connected on a worker thread, and both forwarding maps are guarded by the
 * forwardings monitor.
 */
package com.server.auditor.ssh.client.session.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.notifications.NotificationType;
import com.server.auditor.ssh.client.session.service.notifications.SessionNotifier;
import com.server.auditor.ssh.client.session.service.sessions.SftpSessionManager;
import com.server.auditor.ssh.client.session.service.sessions.TerminalSessionManager;
import com.server.auditor.ssh.client.ssh.connection.transports.ssh.SshTransport;
import com.server.auditor.ssh.client.ssh.settings.ConnectionParams;
import com.server.auditor.ssh.client.utils.logging.AppLog;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the terminal, sftp and port forwarding sessions alive while the screens come and go.
 * Terminal sessions are keyed by the id their connection was registered under.
 */
public class SessionStorageService extends Service {
    private static final String TAG = "SessionStorageService";

    private final SessionStorageBinder binder = new SessionStorageBinder();
    /**
     * Shared with the managers through getPromptHandler and with SshUserInfo; it posts to the main
     * looper whichever thread posts to it.
     */
    private final Handler promptHandler = new Handler(Looper.getMainLooper());
    /**
     * The same builder goes to TerminalSessionManager through setLogBuilder and is returned by
     * getSessionLog, which AbstractSessionManager.onSessionsChanged appends to.
     */
    private final StringBuilder sessionLog = new StringBuilder();
    /**
     * Keyed by connection id; entries come from addActiveConnection or storeConnection, and this
     * very array is given to TerminalSessionManager, so both read one map.
     */
    private final SparseArray<ServiceSession> terminalSessions = new SparseArray<>();
    /**
     * The same array SftpSessionManager receives; this class only reads it by id.
     */
    private final SparseArray<TerminalSessionInfo> sftpSessions = new SparseArray<>();
    /**
     * Holds every rule added and not yet closed, including ones still connecting; a rule with no
     * transport in forwardings has not come up yet.
     */
    private final SparseArray<IPFRule> forwardingRules = new SparseArray<>();
    /**
     * Holds the transports whose forwarding came up. Both forwarding maps are only touched while
     * holding this object's monitor.
     */
    private final SparseArray<SshTransport> forwardings = new SparseArray<>();
    private final SessionTracker sessionTracker = new SessionTracker();
    private SessionNotifier notifier;
    private TerminalSessionManager terminalSessionManager;
    private SftpSessionManager sftpSessionManager;

    /**
     * Returned by onBind so that a bound client can reach this service instance and call it
     * directly.
     */
    public class SessionStorageBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new SessionNotifier(this);
        // The manager gets this service's own terminalSessions array, so entries it adds or
        // removes show up at once in getTerminalSession and getActiveConnection.
        terminalSessionManager = new TerminalSessionManager(this, sessionTracker, notifier, terminalSessions);
        // Must come after the manager is built; afterwards the manager writes to the same builder
        // that getSessionLog returns.
        terminalSessionManager.setLogBuilder(sessionLog);
        sftpSessionManager = new SftpSessionManager(this, sessionTracker, notifier, sftpSessions);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the restarted
        // instance starts with empty maps.
        return START_STICKY;
    }

    public Handler getPromptHandler() {
        return promptHandler;
    }

    public StringBuilder getSessionLog() {
        return sessionLog;
    }

    public void updateNotification(NotificationType type) {
        notifier.update(type);
    }

    /**
     * A session opened fresh (not a clone) is added to the notification here; clones are added by
     * the terminal session manager.
     */
    public void connectTerminalSession(final Connection connection, ConnectionParams params, final int connectionId,
                                       final SessionListener listener, final boolean isClone, boolean showPrompt) {
        // The wrapper records the open in the tracker and adds the notification line before the
        // caller's listener runs; closes and failures pass straight through.
        terminalSessionManager.openSession(connection, params, connectionId, new SessionListener() {
            @Override
            public void onSessionOpened(TerminalSessionInfo session) {
                sessionTracker.onSessionOpened(connectionId);
                // Reads the registration made under the same id; a null result, meaning the entry
                // is gone, skips the notification line.
                ActiveConnection active = getActiveConnection(connectionId);
                if (!isClone && active != null) {
                    notifier.addConnection(active, connectionId, active.getOsModelType());
                }
                listener.onSessionOpened(session);
            }

            @Override
            public void onSessionClosed(TerminalSessionInfo session) {
                listener.onSessionClosed(session);
            }

            @Override
            public void onConnectionFailed(int code) {
                listener.onConnectionFailed(code);
            }
        }, isClone, showPrompt);
    }

    public void closeTerminalSession(int sessionId, boolean isNeedNotify) {
        terminalSessionManager.closeTerminalSession(sessionId, isNeedNotify);
    }

    public void closeTerminalSession(Connection connection) {
        terminalSessionManager.closeSessionsFor(connection);
    }

    public void closeAllTerminalSessions() {
        terminalSessionManager.closeAllSessions();
    }

    /**
     * The long id is narrowed to match the int keys, so an out-of-range id wraps: 4294967297L
     * becomes 1.
     */
    public TerminalSession getTerminalSession(long sessionId) {
        ServiceSession session = terminalSessions.get((int) sessionId);
        return session != null ? session.getTerminalSession() : null;
    }

    public ActiveConnection getActiveConnection(int sessionId) {
        ServiceSession session = terminalSessions.get(sessionId);
        return session != null ? session.getActiveConnection() : null;
    }

    public List<Integer> getTerminalSessionIds() {
        return terminalSessionManager.getSessionIds();
    }

    /**
     * Returns a copy of the manager's list, so later changes to the sessions don't show in what
     * the caller holds.
     */
    public List<ActiveConnection> getActiveConnections() {
        return new CopyOnWriteArrayList<>(terminalSessionManager.getActiveConnections());
    }

    /**
     * A put on an existing id replaces the whole entry, terminal session included; storeConnection
     * avoids that by updating in place.
     */
    public void addActiveConnection(int sessionId, ActiveConnection connection) {
        terminalSessions.put(sessionId, new ServiceSession(connection));
    }

    /**
     * Keeps an existing terminal session and swaps only the connection; a new id gets a fresh
     * entry.
     */
    public void storeConnection(int sessionId, ActiveConnection connection) {
        ServiceSession session = terminalSessions.get(sessionId);
        if (session == null) {
            addActiveConnection(sessionId, connection);
        } else {
            session.setActiveConnection(connection);
        }
    }

    /**
     * Drops a registered connection whose session never opened; an open session stays.
     */
    public void removeSession(int sessionId) {
        ServiceSession session = terminalSessions.get(sessionId);
        // Only an entry whose terminal session was never set is removed; once setTerminalSession
        // has run, the entry stays here.
        if (session != null && session.getTerminalSession() == null) {
            terminalSessions.remove(sessionId);
        }
    }

    /**
     * The sftp session is stored under the connection's id, so the connection takes the id given.
     */
    public void connectSftpSession(Connection connection, int connectionId, SessionListener listener) {
        ActiveConnection active = new ActiveConnection(connection);
        active.setId(connectionId);
        sftpSessionManager.openSession(active, connectionId, listener);
    }

    public void closeSession(long sessionId, boolean isNeedNotify) {
        sftpSessionManager.closeSession(sessionId, isNeedNotify);
    }

    public TerminalSessionInfo getSessionInfo(long sessionId) {
        // Returns whatever info is stored under the id; getSftpSession narrows it to an
        // SftpSession.
        return sftpSessions.get((int) sessionId);
    }

    public SftpSession getSftpSession(long sessionId) {
        TerminalSessionInfo session = sftpSessions.get((int) sessionId);
        // instanceof is false for null too, so a missing id and a non-sftp entry both give null.
        return session instanceof SftpSession ? (SftpSession) session : null;
    }

    public List<Integer> getSftpSessionIds() {
        return sftpSessionManager.getSessionIds();
    }

    /**
     * Opens an ssh session of its own for the rule, off the main thread; only the host key may be
     * asked about. One rule a connection id: an earlier one is closed first. A failure is shown
     * with Retry, which adds the rule again.
     */
    public void addPortForwardingRule(final Connection connection, final IPFRule rule, final long connectionId) {
        // Closing first disconnects any live transport and clears the old rule, so an older worker
        // still connecting under this id sees its rule replaced and drops its transport.
        closePortForwarding(connectionId);
        final SshTransport transport = new SshTransport(connection.getUri(), connection.getSafeSshProperties().getIdentity());
        transport.setTimeout(30);
        // Type and identity choices are ignored, since the transport is already built from the
        // connection's uri and identity; only Retry acts.
        final SshUserInfo userInfo = new SshUserInfo(this, connection, promptHandler, new SshUserInfo.UserInfoListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType) {
            }

            @Override
            public void onIdentitySelected(Identity identity) {
            }

            @Override
            public void onRetry() {
                // Retry reruns the whole method, which closes whatever is stored under the id and
                // starts a new thread with a new transport.
                addPortForwardingRule(connection, rule, connectionId);
            }

            @Override
            public void onCancel() {
            }
        }, (int) connectionId);
        transport.setUserInfo(userInfo);
        synchronized (forwardings) {
            // The rule is recorded before the thread starts, so the ids list shows it while it
            // connects and the worker can tell by identity whether it was closed or replaced.
            forwardingRules.put((int) connectionId, rule);
        }
        // connectSession blocks, so it runs on its own thread, named with the id, e.g.
        // forwarding-7.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    transport.connectSession();
                    transport.addForwarding(rule);
                    synchronized (forwardings) {
                        // A rule closed or replaced while it connected is not kept.
                        if (forwardingRules.get((int) connectionId) == rule) {
                            // == compares identity, so a new rule equal to the old one still
                            // counts as a replacement and the old transport is not kept.
                            forwardings.put((int) connectionId, transport);
                            return;
                        }
                    }
                    // Reached when the rule was closed or replaced while connecting; no map holds
                    // this transport, so it is closed here.
                    transport.disconnect();
                } catch (Exception e) {
                    AppLog.warn(TAG, "port forwarding failed: " + e.getMessage());
                    // On failure the rule is removed only if it is still this one, so a
                    // replacement added in the meantime stays; the error then goes to the prompt,
                    // which offers Retry.
                    transport.disconnect();
                    synchronized (forwardings) {
                        if (forwardingRules.get((int) connectionId) == rule) {
                            forwardingRules.remove((int) connectionId);
                        }
                    }
                    userInfo.showError(e.getMessage());
                }
            }
        }, "forwarding-" + connectionId).start();
    }

    public void closePortForwarding(long connectionId) {
        SshTransport transport;
        // Both entries go under the lock so the worker's identity check sees the rule gone;
        // disconnect runs outside the lock, so other forwarding calls don't wait on it.
        synchronized (forwardings) {
            transport = forwardings.get((int) connectionId);
            forwardings.remove((int) connectionId);
            forwardingRules.remove((int) connectionId);
        }
        // Null when the rule was still connecting or the id had none; a connecting worker then
        // disconnects its own transport when it finds the rule missing.
        if (transport != null) {
            transport.disconnect();
        }
    }

    /**
     * The ids of the rules added, forwarding or still connecting.
     */
    public List<Integer> getPortForwardingRuleIds() {
        synchronized (forwardings) {
            return keys(forwardingRules);
        }
    }

    /**
     * The ids of the rules whose forwarding is up.
     */
    public List<Integer> getForwardingIds() {
        synchronized (forwardings) {
            return keys(forwardings);
        }
    }

    /**
     * SparseArray keeps keys in ascending order, so the list is sorted; it is a new list, not a
     * view of the array.
     */
    private static List<Integer> keys(SparseArray<?> array) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ids.add(array.keyAt(i));
        }
        return ids;
    }

    public void closeAllSessions() {
        terminalSessionManager.closeAllSessions();
        sftpSessionManager.closeAllSessions();
        // Iterates a copy of the rule ids, so removals inside closePortForwarding don't disturb
        // the loop, and rules still connecting are closed too.
        for (Integer id : getPortForwardingRuleIds()) {
            closePortForwarding(id);
        }
    }

    /**
     * Closes everything and takes the notification away.
     */
    public void closeAllSessionsSilently() {
        closeAllSessions();
        // update cancels the notification if the notifier's list is empty and otherwise reposts
        // it.
        notifier.update(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * Closes the remote sessions; local shells stay.
     */
    public void resetSessions() {
        terminalSessionManager.closeNonLocalSessions();
    }

    /**
     * Forgets the registered connections whose sessions never opened.
     */
    public void flushSessions() {
        for (Integer id : getTerminalSessionIds()) {
            removeSession(id);
        }
    }

    /**
     * Closes everything and stops the service.
     */
    public void releaseSessions() {
        closeAllSessions();
        // stopSelf ends the started service; a client still bound keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public String toString() {
        // Lists ids only; the forwarding part includes rules still connecting.
        return TAG + " terminal " + getTerminalSessionIds() + " sftp " + getSftpSessionIds()
                + " forwarding " + getPortForwardingRuleIds();
    }
}
