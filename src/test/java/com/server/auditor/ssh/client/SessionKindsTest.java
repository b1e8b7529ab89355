/*
 * Each test gets a fresh LoopbackServers, because JUnit builds a new instance per test. Hosts and
 * their configs are inserted straight through the app's database adapters before the launcher
 * starts. Tests then tap launcher rows picked by their list items and answer dialogs by filling
 * their fields. Asynchronous results are awaited with waitFor, through SessionManager state,
 * toasts, dialogs, sockets or terminal screen text. Teardown closes all sessions before the
 * servers they talk to.
 */
package com.server.auditor.ssh.client;

import static com.server.auditor.ssh.client.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortForwardingRule;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSessionInfo;
import com.valmenex.terminal.view.TerminalView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Telnet, local, SFTP and port-forwarding sessions, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Robolectric's Conscrypt provider breaks the SSH key exchange
public class SessionKindsTest {
    /**
     * A field initializer cannot throw a checked exception, so startServers wraps it.
     */
    private final LoopbackServers servers = startServers();
    private final SessionManager manager = SessionManager.getInstance();

    @After
    public void tearDown() {
        // Sessions close first, while their servers are still up. close then stops the servers and
        // deletes the home directory.
        manager.closeAllSessions();
        servers.close();
    }

    @Test
    public void telnetHostLogsInAndShowsCommandOutput() throws Exception {
        int port = servers.startTelnet("tom", "secret");
        // The telnet config row holds the port and credentials. Linking it to a host makes the
        // host's type telnet, as the next check shows.
        long config = App.getInstance().getTelnetConfigDBAdapter().add(new TelnetRemoteConfigDBModel(port, "tom", "secret", null, null));
        HostDBModel host = new HostDBModel("tel", null, "127.0.0.1");
        host.setTelnetConfigId(config);
        App.getInstance().getHostsDBAdapter().add(host);
        assertEquals(ConnectionType.telnet, App.getInstance().getHostsDBAdapter().getHostList().get(0).getType());

        HostDBModel refused = new HostDBModel("refused", null, "127.0.0.1");
        refused.setTelnetConfigId(App.getInstance().getTelnetConfigDBAdapter().add(new TelnetRemoteConfigDBModel(port, "tom", "wrong", null, null)));
        App.getInstance().getHostsDBAdapter().add(refused);

        SshNavigationDrawerActivity launcher = TestApp.launch();
        tap(launcher, item -> item instanceof Host && ((Host) item).getAlias().equals("tel"));
        // The trailing "\r" reaches the server's shell as a newline. Because of the arithmetic,
        // "tel2net" can only come from the shell's output, not from echoed input.
        assertTerminalRuns("echo tel$((1+1))net\r", "tel2net");
        tap(launcher, item -> item instanceof Host && ((Host) item).getAlias().equals("refused"));
        // The wrong password gets "Login incorrect" and a closed socket, which the app reports as
        // a disconnect toast.
        waitFor(() -> "Disconnected from refused".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localEntryOfSftpModeRunsTheConfiguredShell() throws Exception {
        // The local entry of SFTP mode runs the shell named in this preference.
        App.getInstance().getPreferences().edit().putString("local_shell_path", "/bin/sh").commit();
        SshNavigationDrawerActivity launcher = TestApp.launch();
        shadowOf(launcher).clickMenuItem(R.id.mode_sftp);
        tap(launcher, item -> item instanceof Connection && ((Connection) item).getType() == ConnectionType.local);
        assertTerminalRuns("echo $((6*7))\r", "42");
    }

    @Test
    public void sftpHostsOpenFromSftpModeAskingMissingCredentialsAndClose() throws Exception {
        int port = servers.startSsh("ann", "pw");
        // Both hosts get the alias "box", so they are told apart by id. The second has no user or
        // password stored, so opening it asks for them.
        long id = addSshHost(port, "ann", "pw");
        long noUser = addSshHost(port, null, null);
        SshNavigationDrawerActivity launcher = TestApp.launch();
        shadowOf(launcher).clickMenuItem(R.id.mode_sftp);
        tap(launcher, item -> item instanceof Host && ((Host) item).getId() == id);
        waitForSftp(id);
        assertEquals(List.of((int) id), TestApp.service.getSftpSessionIds());
        assertTrue(manager.getSftpSession((int) id) instanceof SftpSession);
        SftpSession session = manager.getSftpSessionById(id);
        // The file is written through the underlying SFTP channel. It lands in home, which is the
        // SFTP root.
        session.getChannel().getChannel().put(new ByteArrayInputStream("hi".getBytes()), "f.txt");
        assertEquals("hi", Files.readString(servers.home().resolve("f.txt")));

        // Closing by id removes the session from the manager and disconnects its channel.
        manager.closeSessionById(id, true);
        assertNull(manager.getSftpSessionById(id));
        assertFalse(session.getChannel().getChannel().isConnected());

        tap(launcher, item -> item instanceof Host && ((Host) item).getId() == id);
        tap(launcher, item -> item instanceof Host && ((Host) item).getId() == noUser);
        // The dialog for the host without credentials is answered in field order, user then
        // password.
        answerLatestDialog("ann", "pw");
        waitForSftp(id);
        waitForSftp(noUser);
        SftpSession first = manager.getSftpSessionById(id);
        // Opening a host that already has a connected session replaces it. The old channel ends up
        // disconnected.
        tap(launcher, item -> item instanceof Host && ((Host) item).getId() == id);
        waitForSftp(id);
        SftpSession second = manager.getSftpSessionById(id);
        assertTrue(second != first);
        assertFalse(first.getChannel().getChannel().isConnected());
        manager.closeAllSessions();
        assertTrue(TestApp.service.getSftpSessionIds().isEmpty());
        assertFalse(second.getChannel().getChannel().isConnected());
    }

    @Test
    public void sftpAndForwardingWithWrongPasswordShowErrors() throws Exception {
        int port = servers.startSsh("ann", "pw");
        long id = addSshHost(port, "ann", "wrong");
        TestApp.launch();
        AtomicInteger failed = new AtomicInteger(-1);
        // Connecting directly with a listener exposes the failure code, which is expected to be 1,
        // and an error dialog is shown.
        manager.connectSftpSession(App.getInstance().getHostsDBAdapter().getHostList().get(0), (int) id, new SessionListener() {
            @Override public void onSessionOpened(TerminalSessionInfo session) { }
            @Override public void onSessionClosed(TerminalSessionInfo session) { }
            @Override public void onConnectionFailed(int code) { failed.set(code); }
        });
        waitFor(() -> failed.get() >= 0);
        assertEquals(1, failed.get());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(manager.getSftpSessionById(id));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A forwarding rule with the same wrong password also fails. No rule is kept, and a
        // "Connection failed" dialog is shown.
        manager.addPortForwardingRule(App.getInstance().getHostsDBAdapter().getHostList().get(0),
                new PortForwardingRule(true, "127.0.0.1", LoopbackServers.freePort(), "127.0.0.1", port), id);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Connection failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(manager.getPortForwardingRuleIds().isEmpty());
    }

    @Test
    public void localForwardCarriesBytesToEchoServerUntilClosed() throws Exception {
        int port = servers.startSsh("ann", "pw");
        int echo = servers.startEcho();
        int bind = LoopbackServers.freePort();
        long id = addSshHost(port, "ann", "pw");
        SshNavigationDrawerActivity launcher = TestApp.launch();
        shadowOf(launcher).clickMenuItem(R.id.mode_port_forwarding);
        tap(launcher, item -> item instanceof Host);
        // An empty bind port is rejected: the launcher stays open and no rule is added.
        answerLatestDialog("", "127.0.0.1", String.valueOf(echo));
        assertFalse(launcher.isFinishing());
        assertTrue(manager.getPortForwardingRuleIds().isEmpty());

        tap(launcher, item -> item instanceof Host);
        answerLatestDialog(String.valueOf(bind), "127.0.0.1", String.valueOf(echo));
        assertEquals(List.of((int) id), manager.getPortForwardingRuleIds());
        // The rule is stored at once, but the forward is only usable once its id shows up among
        // the forwarding ids.
        waitFor(() -> manager.getForwardingIds().contains((int) id));
        assertPing(bind);

        int secondBind = LoopbackServers.freePort();
        tap(launcher, item -> item instanceof Host);
        // A new rule for the same host replaces the old one. The first port stops accepting, and
        // the second one forwards.
        answerLatestDialog(String.valueOf(secondBind), "127.0.0.1", String.valueOf(echo));
        waitFor(() -> refuses(bind));
        waitFor(() -> manager.getForwardingIds().contains((int) id));
        assertPing(secondBind);
        // Closing removes both the rule and the active forward, and the port is then polled until
        // it refuses.
        manager.closePortForwarding(id);
        assertTrue(manager.getPortForwardingRuleIds().isEmpty());
        assertTrue(manager.getForwardingIds().isEmpty());
        waitFor(() -> refuses(secondBind));
    }

    /** JSch's listener can still take a connection for a moment after its session is disconnected. */
    private static boolean refuses(int port) {
        // Returns true only when a connection attempt fails, so waitFor keeps polling while the
        // old listener still accepts.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private static void assertPing(int port) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            // readNBytes blocks until four bytes arrive or the stream ends, so a short or missing
            // echo fails the comparison.
            assertEquals("ping", new String(in.readNBytes(4), StandardCharsets.UTF_8));
        }
    }

    private static LoopbackServers startServers() {
        try {
            return LoopbackServers.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long addSshHost(int port, String user, String password) {
        // A null user or password is stored as given. That is how a host is made that must prompt
        // for credentials.
        long config = App.getInstance().getSshConfigDBAdapter().add(new SshRemoteConfigDBModel(port, user, password, null, null));
        HostDBModel host = new HostDBModel("box", null, "127.0.0.1");
        host.setSshConfigId(config);
        return App.getInstance().getHostsDBAdapter().add(host);
    }

    /** Clicks the first row of the launcher's list whose item matches. */
    private static void tap(SshNavigationDrawerActivity launcher, Predicate<Object> match) {
        ListView list = launcher.findViewById(R.id.host_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The launcher adapter's sectioned item at index i is tested as the item behind list
            // row i. After the click, idle runs the main-looper work it queued.
            if (match.test(launcher.getAdapter().getSectionedItem(i))) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Waits for the terminal screen the launcher opens, types the command and waits for the text. */
    private static void assertTerminalRuns(String command, String expected) throws Exception {
        // A one-element array lets the polling lambda hand the intent out. The next started
        // activity must be a TerminalActivity, which is then built by hand.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(TerminalActivity.class.getName(), started[0].getComponent().getClassName());
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, started[0]).setup().get();
        // The command is typed into the first terminal of the new screen, and its screen text is
        // polled until the expected output appears.
        TerminalView view = terminal.getSessions().getTerminal(0).getTerminalView();
        assertNotNull(view);
        view.sendText(command);
        waitFor(() -> view.getEmulator().getScreenText().contains(expected));
    }

    /** Fills the latest dialog's text fields in order and presses its positive button. */
    private static void answerLatestDialog(String... texts) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view must be a LinearLayout whose first children are EditTexts, in the
        // order of texts.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private void waitForSftp(long id) throws InterruptedException {
        // A session that exists but is not yet connected keeps the wait going.
        waitFor(() -> manager.getSftpSessionById(id) != null && manager.getSftpSessionById(id).isConnected());
    }
}
