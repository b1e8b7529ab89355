/*
 * Static entry points for opening a terminal from a screen. connect defers its work to
 * SessionManager.runWhenConnected, then works on a clone of the connection: it builds connection
 * params from preferences and the screen size, registers the clone to get an id, and starts the
 * session under that id. Only an opened session does anything here: it starts TerminalActivity
 * with the id and then tells the optional listener, while closes and failures are ignored.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.settings.ConnectionParams;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.session.TerminalSessionInfo;

/**
 * Opens terminal sessions from the screens: registers the connection, connects it through the
 * session service once bound, and shows the terminal when the session is open.
 */
public class SshConnector {
    /**
     * A fixed 80 by 24 grid is passed to ConnectionParams along with the display's pixel size.
     */
    public static final int COLUMNS = 80;
    public static final int ROWS = 24;

    public static void connect(Context context, Connection connection) {
        connect(context, connection, null);
    }

    public static void connect(final Context context, final Connection connection, final SshConnectListener listener) {
        SessionManager.getInstance().runWhenConnected(new SshNavigationDrawerActivity.PendingAction() {
            @Override
            public void execute() {
                // A fresh attempt: dated when tapped; a history entry's old status, error and date stay behind.
                Connection attempt = connection.cloneConnection();
                // The pixel size is read when the deferred action runs, not when connect was
                // called.
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                ConnectionParams params = new ConnectionParams(App.getInstance().getPreferences(),
                        attempt.getColorScheme(), COLUMNS, ROWS, metrics.widthPixels, metrics.heightPixels);
                // The connection holds the scheme its terminal uses.
                attempt.setColorScheme(params.getColorSchemeName());
                // The id comes from registering the clone; that same id keys the session and goes
                // to TerminalActivity as its extra.
                final int id = SessionManager.getInstance().addActiveConnection(attempt);
                // The connection is read back by id rather than passed as the clone, so the
                // session starts from what the registry holds.
                SessionManager.getInstance().connectTerminalSessionWithFlags(
                        SessionManager.getInstance().getActiveConnection(id), params, id, new SessionListener() {
                            @Override
                            public void onSessionOpened(TerminalSessionInfo session) {
                                // The terminal screen is started before the listener runs, so the
                                // listener gets an id whose screen is already opening.
                                openExistingSession(context, connection, id);
                                if (listener != null) {
                                    listener.onConnected(id);
                                }
                            }

                            @Override
                            public void onSessionClosed(TerminalSessionInfo session) {
                            }

                            @Override
                            public void onConnectionFailed(int code) {
                            }
                        }, false, true);
            }
        });
    }

    /**
     * Shows the terminal screen on an open session.
     */
    public static void openExistingSession(Context context, Connection connection, int sessionId) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.putExtra(TerminalActivity.EXTRA_SESSION_ID, sessionId);
        // NEW_TASK lets a context that isn't an activity, such as the application, start the
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
