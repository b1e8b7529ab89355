/*
 * Opens, tracks and closes SFTP sessions kept in the inherited sessions map, keyed by connection
 * id cast to int. openSession builds the prompt-backed user info and its listener, an SftpChannel
 * transport and an SftpSessionProvider. When creation succeeds, startSftpSession replaces any
 * earlier session for the same id, attaches a connection-state listener and connects. The prompt
 * listener can re-enter openSession with a chosen identity or for a retry, and its cancel path
 * closes the session. Disconnect and error callbacks close through SessionManager and post a
 * SessionClosedEvent on the bus, while closeSession and closeAllSessions drop entries and update
 * the service notification.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.session.common.callbacks.connection.ConnectionStateListener;
import com.valmenex.terminal.session.common.types.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SshUrls;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.events.SessionClosedEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notifications.NotificationType;
import com.server.auditor.ssh.client.session.service.notifications.SessionNotifier;
import com.server.auditor.ssh.client.ssh.connection.factories.SftpSessionProvider;
import com.server.auditor.ssh.client.ssh.connection.transports.ssh.SftpChannel;

import java.util.ArrayList;
import java.util.List;

public class SftpSessionManager extends AbstractSessionManager<TerminalSessionInfo> {

    public SftpSessionManager(SessionStorageService serviceStorage,
                              SessionTracker sessionTracker,
                              SessionNotifier notifier,
                              SparseArray<TerminalSessionInfo> sessions) {
        super(serviceStorage, sessionTracker, notifier, sessions);
    }

    /**
     * Each prompt outcome keeps the same sessionId. An identity choice rebuilds the connection
     * through applyIdentity, and a retry reuses the unchanged connection; both call openSession
     * again. A connection type choice is ignored for SFTP.
     */
    public void openSession(final Connection connection, final int sessionId, final SessionListener listener) {
        final SshUserInfo.UserInfoListener infoListener = new SshUserInfo.UserInfoListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType) {
                // Do nothing
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                Connection connectionWithIdentity = applyIdentity(identity, connection);
                openSession(connectionWithIdentity, sessionId, listener);
            }

            @Override
            public void onRetry() {
                openSession(connection, sessionId, listener);
            }

            @Override
            public void onCancel() {
                // The session is read before closeSession removes it, so the listener still
                // receives it; it may be null if nothing is stored under sessionId.
                TerminalSessionInfo info = SessionManager.getInstance().getSftpSession(sessionId);
                listener.onSessionClosed(info);
                closeSession(sessionId, true);

                // Clearing the state listener detaches the closed session from the handlers set in
                // startSftpSession.
                if (info != null) {
                    info.setConnectionStateListener(null);
                }
            }
        };

        final SshUserInfo userInfo = new SshUserInfo(service, connection, service.getPromptHandler(),
                infoListener, sessionId);
        // isReadyToConnect decides with userInfo whether connecting can go ahead; on false nothing
        // is built and no listener callback is made here.
        if (!isReadyToConnect(connection, userInfo)) return;

        // The URL is built from the safe SSH properties' user and port plus the connection host,
        // and the same properties supply the identity.
        SftpChannel transport = new SftpChannel(SshUrls.build(connection.getSafeSshProperties().getUser(),
                connection.getHost(), connection.getSafeSshProperties().getPort()),
                connection.getSafeSshProperties().getIdentity());

        transport.setUserInfo(userInfo);
        transport.setTimeout(60);
        SftpSessionProvider sessionFactory =
            new SftpSessionProvider(connection.getId(), service, transport);
        TerminalSessionInfo session = null;
        // If creation throws, the closed event is posted for the connection id, the error is shown
        // and the listener gets failure code 1, the same code onError uses; session stays null, so
        // nothing is started.
        try {
            session = sessionFactory.create();
        } catch (Exception e) {
            BusProvider.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int)connection.getId()));
            userInfo.showError(service.getString(R.string.failed_on_create_sftp_session));
            listener.onConnectionFailed(1);
            Crashlytics.logException(e);
        }

        if (session != null) {
            startSftpSession(connection, listener, userInfo, session);
        }
    }

    private void startSftpSession(final Connection connection, final SessionListener listener, final SshUserInfo userInfo, final TerminalSessionInfo session) {
        // One session a connection id: the earlier one is closed first, and no longer reports,
        // since its handlers close by the same id.
        TerminalSessionInfo earlier = sessions.get((int) connection.getId());
        if (earlier != null) {
            earlier.setConnectionStateListener(null);
            closeSession(connection.getId(), false);
        }
        sessions.put((int) connection.getId(), session);
        session.setConnectionStateListener(new ConnectionStateListener() {
            @Override
            public void onDisconnected() {
                // Closing goes through SessionManager by connection id, the key this manager
                // stores under, before the bus event and the listener are told.
                SessionManager.getInstance().closeSessionById(connection.getId(), true);
                BusProvider.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int)connection.getId()));

                userInfo.onDisconnected();
                listener.onSessionClosed(session);
            }

            @Override
            public void onError(Exception exception) {
                SessionManager.getInstance().closeSessionById(connection.getId(), true);
                BusProvider.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int)connection.getId()));

                userInfo.showError(session.getLog().getLastError());
                listener.onConnectionFailed(1);
            }

            @Override
            public void onSessionReady() {
            }

            @Override
            public void onConnected() {
                userInfo.onConnected();
                listener.onSessionOpened(session);
            }
        });
        // The state listener is attached before connect(), so the handlers are in place from the
        // start.
        session.connect();
    }

    /**
     * Does nothing when sessionId has no entry. The instance to close is fetched through
     * SessionManager, and a close that throws is only printed, so the entry is still removed. The
     * stop notification is sent only when isNeedNotify is true.
     */
    public void closeSession(long sessionId, boolean isNeedNotify) {
        if (sessions.get((int)sessionId) != null) {
            TerminalSessionInfo sessionInfo = SessionManager.getInstance().getSftpSession((int) sessionId);
            try {
                sessionInfo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sessions.remove((int) sessionId);
            if (isNeedNotify) {
                service.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }


    /**
     * Closes every stored session, then clears the map and sends one stop notification; an empty
     * map does nothing. The try covers the whole loop, so an exception from one close skips the
     * remaining closes, the clear and the notification, and is printed.
     */
    public void closeAllSessions() {
        try {
            if (sessions.size() != 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    final int key = sessions.keyAt(i);
                    TerminalSessionInfo sessionInfo = sessions.get(key);
                    sessionInfo.close();
                }
                sessions.clear();
                service.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list of the stored keys in ascending order, since SparseArray keeps its keys
     * sorted; the list is empty when no session is open.
     */
    public List<Integer> getSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            final int key = sessions.keyAt(i);
            ids.add(key);
        }
        return ids;
    }
}
