/*
 * Opens and closes terminal sessions over SSH, Telnet or a local shell, keeping each
 * ServiceSession in the inherited sessions map under its session id. openSession builds a
 * prompt-backed SshUserInfo, picks a transport by connection type and creates the session through
 * TerminalSessionFactory. startTerminalSession attaches the session to the stored entry, wires log
 * forwarding, scrollback and connection-state handlers, then connects. Prompt outcomes re-enter
 * openSession, and state callbacks update the ActiveConnection status, notifications, host
 * records, analytics and bus events. The close paths save any connection to the last-connection
 * store, remove its notification, drop the map entry and refresh the service notification.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.logging.TerminalLog;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.common.callbacks.connection.ConnectionStateListener;
import com.valmenex.terminal.session.common.types.SessionType;
import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.transport.common.logging.TransportLog;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TerminalType;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.os.HostOsTypes;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.analytics.events.AnalyticsEvents;
import com.server.auditor.ssh.client.utils.analytics.events.SessionAnalytics;
import com.server.auditor.ssh.client.utils.logging.AppLog;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.events.SessionClosedEvent;
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.session.events.SessionMessageEvent;
import com.server.auditor.ssh.client.session.events.SessionOpenedEvent;
import com.server.auditor.ssh.client.session.service.ServiceSession;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notifications.NotificationType;
import com.server.auditor.ssh.client.session.service.notifications.SessionNotifier;
import com.server.auditor.ssh.client.ssh.connection.base.transport.Transport;
import com.server.auditor.ssh.client.ssh.connection.factories.TerminalSessionFactory;
import com.server.auditor.ssh.client.ssh.connection.transports.local.LocalTransport;
import com.server.auditor.ssh.client.ssh.connection.transports.ssh.SshTransport;
import com.server.auditor.ssh.client.ssh.connection.transports.telnet.TelnetTransport;
import com.server.auditor.ssh.client.ssh.settings.ConnectionParams;

import java.util.ArrayList;
import java.util.List;

public class TerminalSessionManager extends AbstractSessionManager<ServiceSession> {
    /**
     * Optional sink for TerminalLog lines. It is set through setLogBuilder and may be null, which
     * removeSession checks before appending.
     */
    private StringBuilder logBuilder;

    public TerminalSessionManager(SessionStorageService serviceStorage,
                                  SessionTracker sessionTracker,
                                  SessionNotifier notifier,
                                  SparseArray<ServiceSession> sessions) {
        super(serviceStorage, sessionTracker, notifier, sessions);
    }

    /**
     * Collects the ActiveConnection of each stored session in key order and skips sessions that
     * have none; each call returns a new list.
     */
    public List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> connections = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            final int key = sessions.keyAt(i);
            ServiceSession serviceSession = sessions.get(key);
            if (serviceSession.getActiveConnection() != null) {
                connections.add(serviceSession.getActiveConnection());
            }
        }
        return connections;
    }

    public void setLogBuilder(StringBuilder logBuilder) {
        this.logBuilder = logBuilder;
    }

    /**
     * sessionId keys the stored ServiceSession that startTerminalSession fills in. isClone and
     * showPrompt go to SshUserInfo and are passed unchanged through every reopen from the prompt
     * listener.
     */
    public void openSession(@NonNull final Connection connection,
                            @NonNull final ConnectionParams params,
                            @NonNull final Integer sessionId,
                            @NonNull final SessionListener listener,
                            final boolean isClone,
                            final boolean showPrompt) {

        final SshUserInfo.UserInfoListener infoListener = new SshUserInfo.UserInfoListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType) {
                // The chosen type is written onto the same connection object, which is then cast
                // to ActiveConnection for storing, so a type prompt needs an ActiveConnection
                // here. openSession then runs again and takes the new switch branch.
                applyConnectionType(connection, connectionType);
                SessionManager.getInstance().storeConnection(sessionId, (ActiveConnection) connection);
                openSession(connection, params, sessionId, listener, isClone, showPrompt);
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                // Unlike the type choice, an identity choice wraps applyIdentity's result in a new
                // ActiveConnection and stores it under the same sessionId before reopening.
                ActiveConnection connectionWithIdentity = new ActiveConnection(applyIdentity(identity, connection));
                SessionManager.getInstance().storeConnection(sessionId, connectionWithIdentity);
                openSession(connectionWithIdentity, params, sessionId, listener, isClone, showPrompt);
            }

            @Override
            public void onRetry() {
                // Register the connection again and reconnect under the new session id
                final int id = SessionManager.getInstance().addActiveConnection(connection);
                Connection value = SessionManager.getInstance().getActiveConnection(id);
                // If the newly registered connection cannot be read back, the attempt ends as a
                // cancel.
                if (value != null) {
                    openSession(value, params, id, listener, isClone, showPrompt);
                } else {
                    onCancel();
                }
            }

            @Override
            public void onCancel() {
                TerminalSession session;
                // The connection is marked canceled and the session is read before
                // closeTerminalSession removes the entry. The listener gets failure code 0, and
                // the history event follows the close.
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    connection.setConnectionStatus(ConnectionStatus.canceled);
                }
                session = SessionManager.getInstance().getTerminalSession(sessionId);
                listener.onConnectionFailed(0);
                closeTerminalSession(sessionId, true);
                BusProvider.getInstance().post(new HistoryUpdatedEvent());

                // set to default
                if (session != null) {
                    session.setConnectionStateListener(null);
                }
            }
        };

        final SshUserInfo userInfo = new SshUserInfo(service, connection, promptHandler, infoListener, sessionId, isClone, showPrompt);
        // With showPrompt the user info may prompt; the same flag also turns on log message
        // forwarding in startTerminalSession.
        if (showPrompt) {
            userInfo.enablePrompt();
        }

        Transport transport = null;
        switch (connection.getType()) {
            case ssh:
                // Only SSH goes through isReadyToConnect; a false result ends the attempt before
                // any transport is built.
                if (!isReadyToConnect(connection, userInfo)) return;

                Identity identity = connection.getSshProperties().getIdentity();
                SshTransport sshTransport = new SshTransport(connection.getUri(), identity);
                transport = sshTransport;
                sshTransport.setKeepAlive(params.getKeepAlive());
                sshTransport.setAgentForwarding(params.getAgentForwarding());
                sshTransport.setProxy(params.getProxy());
                sshTransport.setUserInfo(userInfo);
                sshTransport.setCompression(params.getCompression());
                sshTransport.setEnvironment(params.getEnvironment());
                sshTransport.setTimeout(params.getTimeout());
                break;
            case telnet:
                // A null or zero Telnet port falls back to "23"; any other value is passed as its
                // decimal text, so 2323 becomes "2323".
                transport = new TelnetTransport(connection.getHost(), connection.getTelnetProperties().getPort() == null || connection.getTelnetProperties().getPort() == 0 ? "23" : Integer.toString(connection.getTelnetProperties().getPort()), connection.getTelnetProperties().getIdentity());
                break;
            case local:
                transport = new LocalTransport(connection.getLocalProperties().getLocalPath());
                break;
            // With no single type chosen, the user is asked to pick one. The answer arrives in
            // onConnectionTypeSelected, which reopens, so nothing more is built now.
            case none:
            case both_ssh_telnet:
                userInfo.requestConnectionType();
                return;
        }

        // A null or empty charset falls back to UTF-8.
        String encoding = TextUtils.isEmpty(connection.getCharset()) ? "UTF-8" : connection.getCharset();

        TerminalSessionFactory sessionProvider =
              new TerminalSessionFactory(sessionId, service, params.getColumns(),
                    params.getRows(), params.getWidth(), params.getHeight(), ColorScheme.fromName(params.getColorSchemeName()), transport);

        sessionProvider.setCharset(encoding);
        // The terminal type name is lowercased before lookup, so "XTERM" and "xterm" reach
        // fromName as the same string.
        sessionProvider.setTerminalType(TerminalType.fromName(params.getTerminalType().toLowerCase()));
        sessionProvider.setKeyboardMode(params.getKeyboardMode());
        sessionProvider.setClone(isClone);

        TerminalSession session = null;
        // If creation throws, the error is shown only for SSH, the result is tracked as a failed
        // connection and the listener gets failure code 0; session stays null, so nothing is
        // started.
        try {
            session = (TerminalSession) sessionProvider.create();
        } catch (Exception e) {
            if (connection.getType() == ConnectionType.ssh) {
                userInfo.showError(service.getString(R.string.failed_on_create_terminal_session));
            }
            SessionAnalytics.trackConnectionResult(sessionTracker, false);
            listener.onConnectionFailed(0);
            Crashlytics.logException(e);
        }

        if (session != null) {
            startTerminalSession(params, sessionId, listener, isClone, showPrompt, userInfo, session);
        }
    }

    /**
     * Runs only for a created session. Every handler below looks up the ActiveConnection through
     * SessionManager by sessionId when it fires, so it sees whatever connection is stored at that
     * moment.
     */
    private void startTerminalSession(@NonNull final ConnectionParams params, @NonNull final Integer sessionId, @NonNull final SessionListener listener, final boolean isClone, final boolean showPrompt, final SshUserInfo userInfo, final TerminalSession session) {
        // The session is stored with its connection, where getTerminalSession finds it.
        if (sessions.get(sessionId) != null) {
            sessions.get(sessionId).setTerminalSession(session);
        }
        if (showPrompt) {
            session.getLog().setMessageListener(new TransportLog.MessageListener() {
                @Override
                public void onMessage(final Pair<Integer, String> p) {
                    // Each log message is re-posted through a Handler on the main looper, so the
                    // SessionMessageEvent is posted to the bus from the main thread; only the text
                    // half of the pair is carried.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new SessionMessageEvent(p.second));
                        }
                    });
                }
            });
        }

        // Caps the scrollback buffer at the configured line count.
        session.getBuffer().setMaxLines(params.getScrollbackLines());

        session.setConnectionStateListener(new ConnectionStateListener() {
            @Override
            public void onDisconnected() {
                // The listener hears of the close first. The connection is read before
                // closeTerminalSession deletes the sessionId entry, and only SSH and Telnet
                // sessions get the disconnect shown through userInfo.
                listener.onSessionClosed(session);
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);

                closeTerminalSession(sessionId, true);
                
                if (connection != null && (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.telnet)) {
                    userInfo.onDisconnected();
                }
            }

            @Override
            public void onError(Exception e) {
                // Failed status and the log's last error are written onto the connection before
                // the close, which saves the stored connection. The error is shown for SSH, local
                // and Telnet, then the failure is tracked and the listener gets code 0.
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                        userInfo.showError(session.getLog().getLastError());
                    }
                    connection.setConnectionStatus(ConnectionStatus.failed);
                    connection.setErrorMessage(session.getLog().getLastError());
                }

                closeTerminalSession(sessionId, true);

                SessionAnalytics.trackConnectionResult(sessionTracker, false);
                listener.onConnectionFailed(0);
            }

            @Override
            public void onSessionReady() {
                // A ready session records its detected OS and success status. For non-Telnet
                // sessions, a clone with notifications allowed gets a notification, and a linked
                // host record has its OS type updated through the API adapter.
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    connection.setOsModelType(HostOsTypes.toOsModelType(session.getOsType()));
                    connection.setConnectionStatus(ConnectionStatus.success);

                    if (session.getTransportType() != TransportType.Telnet) {
                        OsType osType = session.getOsType();
                        if (session.isNotificationAllowed() && isClone) {
                            connectionNotifier.addConnection(connection, sessionId, HostOsTypes.toOsModelType(osType));
                        }

                        if (connection.getHostId() != null) {
                            HostDBModel host = App.getInstance()
                                    .getHostsDBAdapter().getItemByLocalId(connection.getHostId());
                            // A host id with no local record returns from the handler, which also
                            // skips the OS type analytics below.
                            if (host == null) return;
                            host.setOsModelType(HostOsTypes.toOsModelType(session.getOsType()));
                            App.getInstance()
                                    .getHostApiAdapter().putItem(host);
                        }
                        AnalyticsEvents.trackOsType(osType.name());
                    }
                }
            }

            @Override
            public void onConnected() {
                final ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);

                if (connection != null) {
                    // The callback is one-shot because onConfirmed clears it first. It is
                    // registered before userInfo.onConnected so it is in place if that call
                    // confirms; for other connection types onConnected is not called here.
                    userInfo.setCallback(new SshUserInfo.UserInfoCallback() {
                                    @Override
                                    public void onConfirmed() {
                                        userInfo.setCallback(null);
                                        // When SessionManager returns no terminal session for
                                        // sessionId, the late confirmation is only logged and
                                        // nothing is opened.
                                        if (SessionManager.getInstance().getTerminalSession(sessionId) != null) {
                                            TerminalLog.append(logBuilder, "TerminalSessionHelper", String.format("onConnect session id %d", sessionId));
                                            // Only clones add a notification here. A found host
                                            // gives its stored OS type, and a local connection
                                            // without a found host falls back to the android OS
                                            // type.
                                            if (isClone) {
                                                if (connection.getHostId() != null) {
                                                    HostDBModel host = App.getInstance()
                                                            .getHostsDBAdapter().getItemByLocalId(connection.getHostId());
                                                    if (session.isNotificationAllowed() && host != null) {
                                                        connectionNotifier.addConnection(connection, sessionId, host.getOsModelType());
                                                    } else if (session.isNotificationAllowed() && connection.getType() == ConnectionType.local) {
                                                        connectionNotifier.addConnection(connection, sessionId, HostOsTypes.OsModelType.android);
                                                    }
                                                } else if (session.isNotificationAllowed() && connection.getType() == ConnectionType.local) {
                                                    connectionNotifier.addConnection(connection, sessionId, HostOsTypes.OsModelType.android);
                                                }
                                            }

                                            // After the listener is told, the success is tracked
                                            // and both the opened and connected events are posted.
                                            listener.onSessionOpened(session);

                                            TerminalLog.append(logBuilder, "TerminalSessionHelper", String.format("after start session id %d", sessionId));
                                            SessionAnalytics.trackConnectionResult(sessionTracker, true);
                                            BusProvider.getInstance().post(new SessionOpenedEvent());
                                            BusProvider.getInstance().post(new SessionConnectedEvent(SessionType.Terminal, connection, session, sessionId));
                                        } else {
                                            AppLog.d("DisconnectRace", "useless onconnect");
                                        }
                                    }
                                }
                    );

                    if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                        userInfo.onConnected();
                    }
                }

            }
        });
        session.connect();
    }

    /**
     * Matches sessions whose connection hostId equals the given connection's id. Matches are
     * gathered first because closeTerminalSession deletes from sessions, which would shift indices
     * inside the key loop. Each one is closed by its ActiveConnection id cast to int, and the
     * closed notification is sent even when nothing matched.
     */
    public void closeSessionsFor(Connection connection) {
        List<ActiveConnection> toClose = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            final int key = sessions.keyAt(i);
            ServiceSession serviceSession = sessions.get(key);
            ActiveConnection activeConnection = serviceSession.getActiveConnection();
            if (activeConnection != null && activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                toClose.add(activeConnection);
            }
        }

        for (ActiveConnection item: toClose) {
            closeTerminalSession((int)item.getId(), true);
        }
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * Does nothing for an unknown id. The connection is saved, the history event posted and its
     * notification removed before the terminal is closed. The closed event and analytics run only
     * if close does not throw, while removeSession runs either way.
     */
    public void closeTerminalSession(int sessionId, boolean isNeedNotify) {
        Log.d("TermSessionHelp", "closeTerminalSession");
        ServiceSession serviceSession = sessions.get(sessionId);
        if (serviceSession != null) {
            TerminalSession terminalSession = serviceSession.getTerminalSession();
            ActiveConnection connection = serviceSession.getActiveConnection();
            if (connection != null) {
                saveConnection(connection);
                BusProvider.getInstance().post(new HistoryUpdatedEvent());
                connectionNotifier.removeConnection(connection, sessionId);
            }

            if (terminalSession != null) {
                try {
                    terminalSession.close();
                    Log.d("TermSessionHelp", "Post Event SessionDisconnected");
                    BusProvider.getInstance().post(new SessionClosedEvent(SessionType.Terminal, sessionId));
                    SessionAnalytics.trackSessionClosed(sessionTracker, sessionId, terminalSession);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            removeSession(sessionId, isNeedNotify);
        }
    }

    /**
     * Deletes the entry and logs when a builder is set. The closed notification is sent only when
     * isNeedNotify is true, and onSessionsChanged is always called.
     */
    private void removeSession(long sessionId, boolean isNeedNotify) {
        sessions.delete((int) sessionId);
        if (logBuilder != null) {
            TerminalLog.append(logBuilder, "TerminalSessionHelper", String.format("delete session id %d in %s",
                    sessionId, SessionManager.getInstance().describe()));
        }
        if (isNeedNotify) {
            service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
        onSessionsChanged();
    }

    /**
     * Closes each terminal and saves and un-notifies any connection, then clears all entries at
     * once; an empty map does nothing. An exception anywhere is printed and ends the whole method,
     * leaving later sessions and the clear undone.
     */
    public void closeAllSessions() {
        try {
            if (sessions.size() != 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    final int key = sessions.keyAt(i);
                    TerminalSession terminalSession = sessions.get(key).getTerminalSession();
                    ActiveConnection connection = sessions.get(key).getActiveConnection();
                    terminalSession.close();
                    if (connection != null) {
                        saveConnection(connection);
                        connectionNotifier.removeConnection(connection, key);
                    }
                    SessionAnalytics.trackSessionClosed(sessionTracker, key, terminalSession);
                }
                clearSessions();
                BusProvider.getInstance().post(new HistoryUpdatedEvent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local sessions stay open, and sessions without a connection count as non-local. This
     * predicate must match clearNonLocalSessions, which removes exactly the entries closed here.
     */
    public void closeNonLocalSessions() {
        try {
            if (sessions.size() != 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    final int key = sessions.keyAt(i);
                    TerminalSession terminalSession = sessions.get(key).getTerminalSession();
                    ActiveConnection connection = sessions.get(key).getActiveConnection();

                    if (connection == null || connection.getType() != ConnectionType.local) {
                        terminalSession.close();
                        if (connection != null) {
                            saveConnection(connection);
                            connectionNotifier.removeConnection(connection, key);
                        }
                        SessionAnalytics.trackSessionClosed(sessionTracker, key, terminalSession);
                    }
                }
                clearNonLocalSessions();
                BusProvider.getInstance().post(new HistoryUpdatedEvent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the map in one step after the closing loop, then sends one closed notification and
     * reports the change.
     */
    private void clearSessions() {
        TerminalLog.append(logBuilder, "TerminalSessionHelper", "clear sessions list");
        sessions.clear();
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        onSessionsChanged();
    }

    private void clearNonLocalSessions() {
        TerminalLog.append(logBuilder, "TerminalSessionHelper", "clear sessions list");
        // Keys are collected before removal so deletions do not shift the indices of the key loop;
        // the filter is the same one closeNonLocalSessions uses.
        List<Integer> toClear = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            final int key = sessions.keyAt(i);
            ServiceSession serviceSession = sessions.get(key);
            if (serviceSession.getActiveConnection() == null || serviceSession.getActiveConnection().getType() != ConnectionType.local) {
                toClear.add(key);
            }
        }

        for (Integer item: toClear) {
            sessions.remove(item);
        }

        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        onSessionsChanged();
    }

    /**
     * Keys come out in ascending order, since SparseArray keeps its keys sorted.
     */
    public List<Integer> getSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            final int key = sessions.keyAt(i);
            ids.add(key);
        }
        return ids;
    }

    /**
     * Writes the connection through the app's last-connection database adapter; each close path
     * calls it for sessions that have a connection.
     */
    private void saveConnection(ActiveConnection connection) {
        App.getInstance().getLastConnectionDBAdapter().saveActiveConnection(connection);
    }
}
