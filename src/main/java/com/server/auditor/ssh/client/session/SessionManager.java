/*
 * Keeps one shared link to the session storage service and forwards terminal, SFTP and
 * port-forwarding commands to it. bindService starts and binds the service; when the bind
 * completes, onServiceConnected stores the service and runs any actions queued through
 * runWhenConnected, in the order they were queued. Until then, most forwarding methods do nothing
 * and most getters return null or an empty list. A few methods near the end call the service
 * without checking it, so callers must wait until it is connected. Lifecycle events are appended
 * to a shared log buffer.
 */
package com.server.auditor.ssh.client.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valmenex.terminal.logging.TerminalLog;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.settings.ConnectionParams;
import com.server.auditor.ssh.client.utils.logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The manager is itself the ServiceConnection passed to bindService and unbindService, so bind
 * callbacks arrive on this object.
 */
public final class SessionManager implements ServiceConnection {
    private static final String TAG = "SessionManager";

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static SessionManager instance;

    /**
     * Null from bindService until onServiceConnected. Nothing shown clears it on unbind or
     * disconnect, so it keeps its last reference afterwards.
     */
    private SessionStorageService sessionStorageService;
    /**
     * Holds the lifecycle trail appended through TerminalLog; getLogBuilder hands out this same
     * buffer rather than a copy.
     */
    private StringBuilder logBuilder = new StringBuilder();

    // Actions queued until the storage service is bound.
    private BlockingQueue<SshNavigationDrawerActivity.PendingAction> pendingActions = new LinkedBlockingQueue<SshNavigationDrawerActivity.PendingAction>();

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SessionManager() {}

    /**
     * Connect to service.
     */
    public void bindService(Context context) {
        AppLog.debug(TAG, "bindService()");
        TerminalLog.append(logBuilder, TAG, "bindService");
        // Clearing the reference first means calls made between bind and connect see the unbound
        // state, so runWhenConnected queues instead of running.
        sessionStorageService = null;
        // The service is started before it is bound, and the bind flags are 0 (no
        // BIND_AUTO_CREATE). So startService is what creates it, and it keeps running after
        // unbindService.
        context.startService(new Intent(context, SessionStorageService.class));
        context.bindService(new Intent(context, SessionStorageService.class), this, 0);
    }

    /**
     * Queues the action and runs it at once if the service is already bound. The queue has no
     * bound, so put does not block the caller (the main thread, which runs the bind callback).
     */
    public void runWhenConnected(SshNavigationDrawerActivity.PendingAction action){
        if(pendingActions == null){
            pendingActions = new LinkedBlockingQueue<SshNavigationDrawerActivity.PendingAction>();
        }
        try {
            pendingActions.put(action);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This lock is the same monitor as the synchronized onServiceConnected. An action queued
        // while the bind completes is therefore run either by the callback's drain or by this
        // check. Example: if put lands after the drain, the service is already set here and the
        // action runs now.
        synchronized (this){
            if(sessionStorageService != null){
                runPendingActions();
            }
        }
    }

    /**
     * Disconnect from service.
     */
    public void unbindService(Context context) {
        AppLog.debug(TAG, "unbindService()");
        TerminalLog.append(logBuilder, TAG, "unbindService");
        // Only unbinds; the field is not reset, so forwarding methods still reach the old service
        // instance until the next bindService.
        context.unbindService(this);
    }


    @Override
    public synchronized void onServiceConnected(ComponentName className, IBinder service) {
        AppLog.debug(TAG, "onServiceConnected()");
        TerminalLog.append(logBuilder, TAG, "onServiceConnected");
        // The binder is cast to the storage service's own binder type, so this only works for an
        // in-process bind of SessionStorageService.
        sessionStorageService = ((SessionStorageService.SessionStorageBinder)service).getService();
        // Runs every action queued before the bind finished, on the callback's thread while
        // holding the monitor.
        runPendingActions();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only logs; the stored service reference is left as it was.
        TerminalLog.append(logBuilder, TAG, "onServiceDisconnected");
        AppLog.warn(TAG, "onServiceDisconnected()");
    }

    public void connectTerminalSession(Connection connection, ConnectionParams params,
                                       int connectionID, SessionListener listener) {
        TerminalLog.append(logBuilder, TAG, "connectTerminalSession");

        // A plain connect is neither a clone nor shown with a prompt, so both flags are passed as
        // false.
        connectTerminalSessionWithFlags(connection, params, connectionID, listener, false, false);
    }

    public void connectTerminalSessionWithFlags(Connection connection, ConnectionParams params,
                                       int connectionID, SessionListener listener, boolean isClone, boolean showPrompt) {
        // When unbound, the request is dropped without a callback to the listener.
        if (sessionStorageService != null) {
            sessionStorageService.connectTerminalSession(connection, params, connectionID, listener,
                    isClone, showPrompt);
        }
    }

    public void closeTerminalSessionById(int sessionId, boolean isNeedNotify) {
        TerminalLog.append(logBuilder, TAG, "closeTerminalSession");

        if (sessionStorageService != null) {
            sessionStorageService.closeTerminalSession(sessionId, isNeedNotify);
        }
    }

    public void closeTerminalSession(Connection connection) {
        TerminalLog.append(logBuilder, TAG, "closeTerminalSession");

        if (sessionStorageService != null) {
            sessionStorageService.closeTerminalSession(connection);
        }
    }

    public void closeAllTerminalSessions() {
        TerminalLog.append(logBuilder, TAG, "closeAllTerminalSessions");

        if (sessionStorageService != null) {
            sessionStorageService.closeAllTerminalSessions();
        }
    }

    public TerminalSession getTerminalSession(int connectionID) {
        // Logs the unbound case but still falls through to return null, so callers must handle a
        // missing session.
        if (sessionStorageService == null) {
            Log.e(TAG, "getTerminalSession() and mSessionStorageService = null");
        }

        // Null when unbound.
        return (sessionStorageService != null ? sessionStorageService.getTerminalSession(connectionID) : null);
    }

    public ActiveConnection getActiveConnection(int connectionID) {
        if (sessionStorageService == null) {
            Log.e(TAG, "getTerminalSession() and mSessionStorageService = null");
        }
        return (sessionStorageService != null ? sessionStorageService.getActiveConnection(connectionID) : null);
    }


    public boolean isStorageServiceNull() {
        return sessionStorageService == null;
    }

    public String describe() {
        String str = "SessionStorageService is null";

        if (sessionStorageService != null) {
            str = sessionStorageService.toString();
        }

        return str;
    }

    public List<Integer> getTerminalSessionIds() {
        List<Integer> sessionIDsList;

        // An empty list lets callers iterate without a null check while the service is not yet
        // connected.
        if (sessionStorageService == null) {
            TerminalLog.append(logBuilder, TAG, "getTerminalSessionIDs returns new ArrayList()");

            sessionIDsList = new ArrayList<Integer>();
        } else {
            sessionIDsList = sessionStorageService.getTerminalSessionIds();
        }

        return sessionIDsList;
    }

    /**
     * Synchronized on the same monitor as the bind callback. The unbound fallback is a
     * CopyOnWriteArrayList, so callers may iterate it while it is modified elsewhere.
     */
    public synchronized List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> activeConnections;
        if (sessionStorageService == null) {
            Log.e(TAG, "getActiveTerminalConnection() and mSessionStorageService  = null");
            activeConnections = new CopyOnWriteArrayList<>();
        } else {
            activeConnections = sessionStorageService.getActiveConnections();
        }
        return activeConnections;
    }

    public void connectSftpSession(Connection connection,
                                   int connectionID,
                                   SessionListener listener) {
        TerminalLog.append(logBuilder, TAG, "connectSftpSession");
        if (sessionStorageService != null) {
            sessionStorageService.connectSftpSession(connection, connectionID, listener);
        }
    }

    /**
     * Unlike closeTerminalSessionById, this takes a long id and goes to the service's general
     * closeSession.
     */
    public void closeSessionById(long sessionId, boolean isNeedNotify) {
        if (sessionStorageService != null) {
            sessionStorageService.closeSession(sessionId, isNeedNotify);
        }
    }

    public void releaseSessions() {
        if (sessionStorageService != null) {
            sessionStorageService.releaseSessions();
        }
    }

    /**
     * Returns session info rather than the session object; getSftpSessionById returns the
     * SftpSession itself.
     */
    public TerminalSessionInfo getSftpSession(int sessionID) {
        return sessionStorageService != null ? sessionStorageService.getSessionInfo(sessionID)
                : null;
    }

    public void addPortForwardingRule(Connection connection, IPFRule incomingRule, long connectionID) {
        if (sessionStorageService!= null) {
            sessionStorageService.addPortForwardingRule(connection, incomingRule, connectionID);
        }
    }

    public void closePortForwarding(long connectionID) {
        if (sessionStorageService != null) {
            sessionStorageService.closePortForwarding(connectionID);
        }
    }

    public List<Integer> getPortForwardingRuleIds() {
        // Empty when unbound, matching the other id getters.
        return (sessionStorageService == null ?
                new ArrayList<Integer>() :
                sessionStorageService.getPortForwardingRuleIds());
    }

    public SftpSession getSftpSessionById(long sessionId) {
        return sessionStorageService != null ?
                sessionStorageService.getSftpSession(sessionId) : null;
    }

    public List<Integer> getForwardingIds() {
        return sessionStorageService == null?
                new ArrayList<Integer>() :
                sessionStorageService.getForwardingIds();
    }

    public void closeAllSessions() {
        TerminalLog.append(logBuilder, TAG, "closeAllSessions");
        if (sessionStorageService != null) {
            sessionStorageService.closeAllSessions();
        }
    }

    public void closeAllSessionsSilently() {
        // Logged under the same entry text as closeAllSessions, so the log trail does not tell the
        // two apart.
        TerminalLog.append(logBuilder, TAG, "closeAllSessions");
        if (sessionStorageService != null) {
            sessionStorageService.closeAllSessionsSilently();
        }
    }

    public void resetSessions() {
        if (sessionStorageService != null) {
            sessionStorageService.resetSessions();
        }
    }

    public void flushSessions() {
        if (sessionStorageService != null) {
            sessionStorageService.flushSessions();
    }
    }

    /**
     * Drains in FIFO order. The callers reach this only while holding the monitor and after the
     * service is set, so each action can rely on a bound service.
     */
    private void runPendingActions() {
        while (!pendingActions.isEmpty()) {
            // The poll result is used without a check; the emptiness test just before it is what
            // ensures an element is there.
            SshNavigationDrawerActivity.PendingAction action = pendingActions.poll();
            action.execute();
        }
    }

    public StringBuilder getSessionLog() {
        // No unbound fallback here: the service must be connected before calling.
        return sessionStorageService.getSessionLog();
    }

    public StringBuilder getLogBuilder() {
        return logBuilder;
    }

    public int addActiveConnection(Connection connection) {
        // Ids start at 0 when no terminal session exists yet.
        int actConnectionId = 0;
        // The id list is fetched before the lock is taken, so the lock covers only the id choice
        // and the registration.
        List<Integer> sessionsIds = sessionStorageService.getTerminalSessionIds();
        synchronized (this){
            if (sessionsIds.size() > 0){
                // A new id is one above the current highest. Example: existing ids [0, 2, 5] give
                // 6, so ids are not reused to fill gaps such as 1.
                actConnectionId = Collections.max(sessionsIds) + 1;
            }
            ActiveConnection connectionInfo = new ActiveConnection(connection);
            // The chosen id is written into the connection and also used as its key in the
            // service, so both refer to the same number.
            connectionInfo.setId(actConnectionId);
            sessionStorageService.addActiveConnection(actConnectionId, connectionInfo);
        }
        return actConnectionId;
    }

    public void storeConnection(int actConnectionId, ActiveConnection connection) {
        // Forwards without an unbound check, so the service must already be connected.
        sessionStorageService.storeConnection(actConnectionId, connection);
    }

    public void removeSession(int actConnectionId) {
        // Forwards without an unbound check, so the service must already be connected.
        sessionStorageService.removeSession(actConnectionId);
    }
}
