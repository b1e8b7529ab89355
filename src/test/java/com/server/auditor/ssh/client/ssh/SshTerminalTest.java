/*
 * Drives SSH sessions end to end. Each test saves hosts and configs straight through App's DB
 * adapters, launches the app and taps a launcher row. It then follows the started
 * TerminalActivity, the dialogs, the row's label and badge, the posted notifications and the
 * last-connection history. JUnit builds one instance per test, so the constructor starts fresh
 * loopback servers for each test. Teardown closes sessions, destroys every activity controller
 * kept in screens and stops the servers.
 */
package com.server.auditor.ssh.client.ssh;

import static com.server.auditor.ssh.client.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.LoopbackServers;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.TestApp;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.crypto.AesCryptor;
import com.server.auditor.ssh.client.local.LocalConnections;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.os.HostOsTypes;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.utils.StringCodec;
import com.valmenex.terminal.view.TerminalView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SSH terminal sessions from the host list to the loopback SSH server, their closing and history. */
@RunWith(RobolectricTestRunner.class)
public class SshTerminalTest {
    /**
     * The OS-type test sets this property to an Ubuntu OpenSSH banner and expects the host's
     * stored OS type to become ubuntu. Teardown clears it so that later tests get the default.
     */
    private static final String IDENTIFICATION = "org.apache.sshd.config.server-identification";
    private final LoopbackServers servers;
    private SshNavigationDrawerActivity launcher;
    /**
     * Every activity controller the test created, the launcher and each terminal screen, so that
     * teardown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public SshTerminalTest() throws IOException {
        servers = LoopbackServers.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(IDENTIFICATION);
        // Sessions are closed before the servers stop, so no open session is left pointing at a
        // stopped server.
        SessionManager.getInstance().closeAllSessions();
        screens.forEach(ActivityController::destroy); // off the shared event bus
        servers.close();
    }

    private void launch() {
        launcher = TestApp.launch();
        screens.add(TestApp.launcher);
    }

    private static long addHost(String label, int port, String user, String password) {
        App app = App.getInstance();
        long configId = app.getSshConfigDBAdapter().add(new SshRemoteConfigDBModel(port, user, password, null, null));
        HostDBModel host = new HostDBModel(label, null, "127.0.0.1");
        host.setSshConfigId(configId);
        return app.getHostsDBAdapter().add(host);
    }

    /**
     * Walks every adapter position and looks each one up as a sectioned item. Items that are not
     * Host are skipped, and the first alias match wins.
     */
    private int positionOf(String label) {
        ListView list = launcher.findViewById(R.id.host_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = launcher.getAdapter().getSectionedItem(i);
            if (item instanceof Host && label.equals(((Host) item).getAlias())) {
                return i;
            }
        }
        throw new AssertionError("no host " + label);
    }

    private Host tap(String label) {
        ListView list = launcher.findViewById(R.id.host_list);
        int position = positionOf(label);
        // A null view is passed. The list's click handling gets only the position and the id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return (Host) launcher.getAdapter().getSectionedItem(position);
    }

    /** The row as the launcher's list shows it now. */
    private View row(String label) {
        ListView list = launcher.findViewById(R.id.host_list);
        // getChildAt takes an index among the attached children, so the first visible position is
        // subtracted. The result is null if the row is scrolled off.
        return list.getChildAt(positionOf(label) - list.getFirstVisiblePosition());
    }


    /**
     * Robolectric records started intents but does not create their activities. This polls until a
     * TerminalActivity intent appears, discarding any other intents it takes from the queue. It
     * then builds and sets up the activity from that intent and keeps the controller for teardown.
     */
    private TerminalActivity openedTerminal() throws InterruptedException {
        // The intent is held in an array because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor("terminal screen", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && TerminalActivity.class.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        screens.add(Robolectric.buildActivity(TerminalActivity.class, started[0]).setup());
        return (TerminalActivity) screens.get(screens.size() - 1).get();
    }

    /**
     * Waits until the latest AlertDialog exists and is showing. This may be an earlier dialog that
     * is still up, which is why the retry step checks identity first.
     */
    private static AlertDialog dialogShown() throws InterruptedException {
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<LastConnectionDbModel> history() {
        return App.getInstance().getLastConnectionDBAdapter().getItemList();
    }

    /**
     * Counts the notifications currently posted, through the shadow notification manager. The
     * tests expect one while an SSH session is open and none once all sessions are closed.
     */
    private static int notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void hostFromTheListOpensTheTerminalRunsCommandsAndStoresTheOsType() throws Exception {
        // Set before startSsh, so the server is built with this banner.
        System.setProperty(IDENTIFICATION, "OpenSSH_9.6p1 Ubuntu-3ubuntu13");
        int port = servers.startSsh("alice", "secret");
        long hostId = addHost("box", port, "alice", "secret");
        launch();
        tap("box");

        TerminalActivity terminal = openedTerminal();
        assertEquals(1, terminal.getSessions().size());
        TerminalView view = terminal.getSessions().getTerminal(0).getTerminalView();
        // The loopback shell's prompt starts with $. Waiting for it makes sure the shell is ready
        // before any input is sent.
        waitFor("prompt", () -> view.getEmulator().getScreenText().startsWith("$"));
        view.sendText("echo hello\r");
        // The echoed word followed by a fresh prompt on the next line shows that the command
        // finished.
        waitFor("output", () -> view.getEmulator().getScreenText().contains("hello\n$"));

        // The OS type is stored asynchronously, so it is polled rather than asserted once.
        waitFor("os type stored", () -> App.getInstance().getHostsDBAdapter().getItemByLocalId(hostId)
                .getOsModelType() == HostOsTypes.OsModelType.ubuntu);
        assertEquals(1, notifications());
        View row = row("box");
        // While connected, the row's label reads Active and the count badge shows one open
        // session. After the session ends, the label goes back to user@host and the badge is
        // hidden.
        assertEquals("Active", ((TextView) row.findViewById(R.id.label)).getText().toString());
        TextView count = row.findViewById(R.id.count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        view.sendText("exit\r"); // the server ends the shell: the session closes and is recorded
        // SessionManager's id list is empty once the session has closed, and only then are the
        // finishing, toast and history checks made.
        waitFor("session end", () -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        assertTrue(terminal.isFinishing());
        // Idling runs the queued main-thread work before the toast and the row are read.
        TestApp.idle();
        assertEquals("Disconnected from box", ShadowToast.getTextOfLatestToast());
        assertEquals("alice@127.0.0.1", ((TextView) row("box").findViewById(R.id.label)).getText().toString());
        assertEquals(View.INVISIBLE, row("box").findViewById(R.id.count).getVisibility());
        // The status is stored as the ordinal of the ConnectionStatus enum.
        assertEquals(ConnectionStatus.success.ordinal(), history().get(0).getConnectionStatus());
        assertEquals(0, notifications());
    }

    @Test
    public void wrongPasswordFailsWithRetryOrCancelAndIsRecorded() throws Exception {
        // The saved password differs from the server's, so authentication fails.
        int port = servers.startSsh("alice", "secret");
        addHost("box", port, "alice", "wrong");
        launch();
        tap("box");
        // Taken straight after the tap, before the failure arrives, so the same object can be
        // checked once it has failed. The first connection has index 0.
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(0);

        AlertDialog error = dialogShown();
        assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(ConnectionStatus.failed, connection.getConnectionStatus());
        assertTrue(connection.getErrorMessage(), connection.getErrorMessage().contains("Auth"));
        // The dialog shows exactly the connection's error message, and the history row stores the
        // same text.
        assertEquals(connection.getErrorMessage(), shadowOf(error).getMessage().toString());
        LastConnectionDbModel failed = history().get(0);
        assertEquals(ConnectionStatus.failed.ordinal(), failed.getConnectionStatus());
        assertEquals(connection.getErrorMessage(), failed.getErrorMessage());
        // A failed attempt leaves no terminal session behind.
        assertTrue(SessionManager.getInstance().getTerminalSessionIds().isEmpty());

        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // retry fails again
        // The wait compares against the first dialog object because Retry shows a new dialog.
        // dialogShown on its own could return the first one while it is still showing.
        waitFor("second failure", () -> ShadowAlertDialog.getLatestAlertDialog() != error
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog again = dialogShown();
        // Cancel dismisses the dialog. No session was ever opened, so no notification remains.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertFalse(again.isShowing());
        assertTrue(SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        assertEquals(0, notifications());
    }

    @Test
    public void missingUserOrTypeIsAskedForAndCancelClosesTheAttempt() throws Exception {
        int port = servers.startSsh("alice", "secret");
        // A host with no user or password, whose tap asks for credentials.
        addHost("nouser", port, null, null);
        long both = addHost("both", port, "alice", "secret");
        HostDBModel bothHost = App.getInstance().getHostsDBAdapter().getItemByLocalId(both);
        // No telnet server is started on this port. The test only checks the port recorded in
        // history.
        int telnetPort = LoopbackServers.freePort();
        bothHost.setTelnetConfigId(App.getInstance().getTelnetConfigDBAdapter().add(
                new TelnetRemoteConfigDBModel(telnetPort, "alice", "secret", null, null)));
        // putItem saves the telnet config id on the existing host. The host then has both SSH and
        // telnet configs, and tapping it asks which one to use.
        App.getInstance().getHostsDBAdapter().putItem(bothHost);
        launch();

        tap("both");
        shadowOf(dialogShown()).clickOnItem(0); // SSH
        openedTerminal();
        assertEquals(ConnectionType.ssh, SessionManager.getInstance().getActiveConnection(0).getType());

        tap("nouser");
        AlertDialog ask = dialogShown();
        // The credentials dialog's view is a group whose first two children are the user and
        // password fields.
        ViewGroup fields = (ViewGroup) shadowOf(ask).getView();
        ((EditText) fields.getChildAt(0)).setText("alice");
        ((EditText) fields.getChildAt(1)).setText("secret");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TerminalActivity terminal = openedTerminal();
        TerminalView view = terminal.getSessions().getTerminal(terminal.getSessions().indexOf(1)).getTerminalView();
        // The connection uses the user typed into the dialog, not the stored null.
        assertEquals("alice", SessionManager.getInstance().getActiveConnection(1).getSafeSshProperties().getUser());
        waitFor("prompt", () -> view.getEmulator().getScreenText().startsWith("$"));

        tap("nouser");
        AlertDialog second = dialogShown();
        // Each tap builds a new credentials dialog rather than showing the old one again.
        assertNotEquals(ask, second);
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Cancel leaves both open sessions alone and records a canceled attempt as the newest
        // history row.
        assertEquals(2, SessionManager.getInstance().getTerminalSessionIds().size());
        assertEquals(ConnectionStatus.canceled.ordinal(), history().get(0).getConnectionStatus());

        // Telnet, picked for the host with both, is recorded with its own port
        tap("both");
        shadowOf(dialogShown()).clickOnItem(1);
        // The history row's connection type is written asynchronously, so it is polled for. Only
        // the telnet rows are then checked, and their port must be the telnet config's port, not
        // the SSH one.
        waitFor("telnet row", () -> history().stream().anyMatch(row -> "telnet".equals(row.getConnectionType())));
        assertEquals(List.of(telnetPort), history().stream().filter(row -> "telnet".equals(row.getConnectionType()))
                .map(LastConnectionDbModel::getPort).toList());
    }

    @Test
    public void closingSessionsRecordsHistoryAndKeepsOtherHosts() throws Exception {
        int port = servers.startSsh("alice", "secret");
        addHost("one", port, "alice", "secret");
        addHost("two", port, "alice", "secret");
        launch();
        // listLoaded is the formatted time when the list loaded. Waiting until the formatted clock
        // changes makes every history row created afterwards compare strictly greater, which the
        // last loop checks.
        String listLoaded = DateFormatter.format(new Date());
        waitFor("the next second", () -> !DateFormatter.format(new Date()).equals(listLoaded));
        // Tapping one, two, then one again opens three sessions with ids 0, 1 and 2, two of them
        // on host one.
        Host one = tap("one");
        openedTerminal();
        tap("two");
        openedTerminal();
        tap("one");
        openedTerminal();
        SessionManager sessions = SessionManager.getInstance();
        // Host one's count badge counts both of its sessions.
        assertEquals("2", ((TextView) row("one").findViewById(R.id.count)).getText().toString());
        assertEquals(3, sessions.getTerminalSessionIds().size());

        // Closing id 2 keeps ids 0 and 1 in order. closeTerminalSession(one) then closes session
        // 0, the only one left on host one, and keeps two's.
        sessions.closeTerminalSessionById(2, true);
        assertEquals(List.of(0, 1), sessions.getTerminalSessionIds());
        sessions.closeTerminalSession(one);
        assertEquals(List.of(1), sessions.getTerminalSessionIds());
        assertEquals("two", sessions.getActiveConnection(1).getAlias());
        // One session is still open, so one notification remains.
        assertEquals(1, notifications());
        // commit writes the shell path synchronously, before the local connection is started.
        App.getInstance().getPreferences().edit().putString("local_shell_path", "/bin/sh").commit();
        SshConnector.connect(launcher, LocalConnections.LOCAL);
        openedTerminal();
        sessions.resetSessions(); // the non-local ones
        // Only the local session is left after resetSessions.
        assertEquals(1, sessions.getTerminalSessionIds().size());
        assertEquals(ConnectionType.local, sessions.getActiveConnections().get(0).getType());
        sessions.closeAllTerminalSessions();
        assertTrue(sessions.getTerminalSessionIds().isEmpty());
        assertEquals(0, notifications());
        List<LastConnectionDbModel> rows = App.getInstance().getLastConnectionDBAdapter().getItemsListBefore("9");
        assertEquals(List.of("Local Terminal", "one", "one", "two"),
                rows.stream().map(LastConnectionDbModel::getTitle).sorted().toList());
        rows.removeIf(row -> row.getTitle().equals("Local Terminal"));
        // Passwords are stored encrypted. Each row's stored value differs from the plain text and
        // turns back into it through AesCryptor and StringCodec.
        Cryptor cryptor = new AesCryptor();
        for (LastConnectionDbModel row : rows) {
            assertEquals(ConnectionStatus.success.ordinal(), row.getConnectionStatus());
            assertNotEquals("secret", row.getPassword());
            assertEquals("secret", StringCodec.decode(cryptor.decrypt(row.getPassword())));
            // The createdAt strings are compared as text against the time the list loaded.
            assertTrue(row.getCreatedAt(), row.getCreatedAt().compareTo(listLoaded) > 0);
        }
    }
}
