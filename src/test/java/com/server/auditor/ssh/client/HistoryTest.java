/*
 * Tests the connection history screen under Robolectric. Each test writes closed sessions straight
 * through the app's last-connection adapter, with times set relative to NOW, then opens the
 * history list from the launcher's menu. Rows are read by rendering each adapter view, and details
 * are opened by clicking a row. The tests then check how runs of entries collapse into one row,
 * the removal and deletion paths, add-to-host, and reconnecting against a loopback SSH server. The
 * helpers share the launcher and history fields, so openHistory must run before list, rows or
 * open.
 */
package com.server.auditor.ssh.client;

import static com.server.auditor.ssh.client.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.HistoryActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.DateFormatter;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the loopback SSH server's key exchange fails over Conscrypt
public class HistoryTest {
    /**
     * Milliseconds in an hour. record multiplies hoursAgo by it, so hoursAgo 4 gives NOW minus
     * 14,400,000 ms.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Read once when the class loads, so every entry in a test shares one base time. Two records
     * with the same hoursAgo therefore get the same createdAt.
     */
    private static final long NOW = System.currentTimeMillis();
    private SshNavigationDrawerActivity launcher;
    private HistoryActivity history;

    /** Writes a closed session to history through the app's adapter, hoursAgo hours before NOW. */
    private static long record(Connection connection, ConnectionStatus status, String error, long hoursAgo) {
        // The status, error and time are set on the caller's Connection before it is wrapped. The
        // returned local id is what later checks compare against historyIds.
        connection.setConnectionStatus(status);
        connection.setErrorMessage(error);
        // The time is stored as text through DateFormatter.format. The first test parses it back
        // with DateFormatter.parseDate to build the expected row text.
        connection.setCreatedAt(DateFormatter.format(new Date(NOW - hoursAgo * HOUR)));
        return App.getInstance().getLastConnectionDBAdapter().saveActiveConnection(new ActiveConnection(connection));
    }

    private static Connection ssh(String alias, int port, String user, String password) {
        // Always the loopback address. The Identity carries the user and password, and every other
        // argument is null.
        return new Connection(alias, "127.0.0.1", ConnectionType.ssh,
                new SshProperties(port, new Identity(user, password, null)), null, null);
    }

    private void openHistory() {
        // The menu click only records an intent under Robolectric. The activity is then built by
        // hand from that intent, and setup() takes it through create, start and resume.
        launcher = TestApp.launch();
        shadowOf(launcher).clickMenuItem(R.id.history);
        history = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private ListView list() {
        return history.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        // Each position is rendered with a null convertView, so every row is inflated fresh. Each
        // row must be a single TextView, because it is cast to one.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            rows.add(((TextView) row).getText().toString());
        }
        return rows;
    }

    private HistoryDetailsFragment open(int row) {
        // The click only queues the fragment change, and idle runs it. The details fragment is
        // then looked up in android.R.id.content, where it must have replaced the list.
        shadowOf(list()).performItemClick(row);
        idle();
        return (HistoryDetailsFragment) history.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(HistoryDetailsFragment details, int id) {
        return ((TextView) details.getView().findViewById(id)).getText().toString();
    }

    private static boolean shown(HistoryDetailsFragment details, int id) {
        return details.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle() {
        TestApp.idle();
    }


    private static List<Long> historyIds() {
        // Ids come back in the adapter's own order. The tests expect newest first, for example
        // List.of(web, db, oldWeb).
        List<Long> ids = new ArrayList<>();
        LastConnectionDBAdapter adapter = App.getInstance().getLastConnectionDBAdapter();
        adapter.getItemsListBefore("9999").forEach(m -> ids.add(m.getId()));
        return ids;
    }

    @Test
    public void listCollapsesRunsAndDetailsShowEachKindOfEntry() {
        // Two web entries at 5 and 4 hours ago form one run and show as a single row. With db at 3
        // hours and Local at 2, four entries make three rows, newest first: Local, db, web.
        record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 5);
        long webId = record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 4);
        record(ssh("db", 2223, "bob", "pw"), ConnectionStatus.failed, "Auth fail", 3);
        record(new Connection("Local", "local", ConnectionType.local, null, null,
                new LocalProperties("/bin/sh", null)), ConnectionStatus.success, null, 2);
        openHistory();

        List<String> rows = rows();
        assertEquals(3, rows.size());
        // The expected time is built from the stored createdAt, formatted with the same DateUtils
        // flags. The web row is expected to show the 4-hour entry of its run.
        String createdAt = App.getInstance().getLastConnectionDBAdapter().getItemByLocalId(webId).getCreatedAt();
        String time = DateUtils.formatDateTime(history, DateFormatter.parseDate(createdAt).getTime(),
                DateUtils.FORMAT_SHOW_TIME);
        assertEquals("web at " + time + ", 4 hours ago", rows.get(2));
        assertTrue(rows.get(0), rows.get(0).startsWith("Local at "));

        HistoryDetailsFragment web = open(2);
        assertEquals(rows.get(2), text(web, R.id.connection_alias));
        assertEquals("127.0.0.1", text(web, R.id.host_address));
        assertEquals("2222", text(web, R.id.host_port));
        assertEquals("alice", text(web, R.id.username));
        // The password appears only as one or more bullet characters, never as "abc".
        assertTrue(text(web, R.id.password).matches("\u2022+"));
        assertEquals("4 hours ago", text(web, R.id.relative_connection_date));
        assertEquals(time, text(web, R.id.connection_time));
        assertEquals("Success", text(web, R.id.connection_status));
        assertEquals("ssh", text(web, R.id.protocol_type));
        assertTrue(!shown(web, R.id.connection_errors_layout));
        // Popping the back stack returns to the list before the next row is opened.
        history.getSupportFragmentManager().popBackStackImmediate();

        HistoryDetailsFragment failed = open(1);
        assertEquals("Failed", text(failed, R.id.connection_status));
        assertTrue(shown(failed, R.id.connection_errors_layout));
        assertEquals("Auth fail", text(failed, R.id.connection_errors));
        history.getSupportFragmentManager().popBackStackImmediate();

        HistoryDetailsFragment local = open(0);
        // For a local entry the address field shows the shell path under a "Path" title. The port,
        // user, password and status layouts stay hidden.
        assertEquals("/bin/sh", text(local, R.id.host_address));
        assertEquals("Path", text(local, R.id.address_title));
        assertEquals("local", text(local, R.id.protocol_type));
        for (int id : new int[]{R.id.port_layout, R.id.username_layout, R.id.password_layout, R.id.status_layout}) {
            assertTrue(!shown(local, id));
        }
        // Details with no host show the screen as inflated.
        history.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, HistoryDetailsFragment.newInstance(null, null)).commitNow();
        assertEquals("", text((HistoryDetailsFragment) history.getSupportFragmentManager().findFragmentById(android.R.id.content), R.id.host_address));
    }

    /**
     * Counts each HistoryUpdatedEvent posted on BusProvider. It is registered only around the
     * multi-row delete, which must post exactly one event.
     */
    public static class Counter {
        int events;

        @Subscribe
        public void onHistoryUpdated(HistoryUpdatedEvent event) {
            events++;
        }
    }

    @Test
    public void removeTakesOneRowDeleteTheLeadingRunAndDeleteManyPostsOneEvent() {
        // Web entries at 4 and 3 hours collapse into row 0, which gives three rows: web, db and
        // oldWeb.
        long oldWeb = record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 6);
        long db = record(ssh("db", 2223, "bob", "pw"), ConnectionStatus.success, null, 5);
        long web = record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 4);
        record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 3);
        openHistory();
        assertEquals(3, list().getCount());

        list().setItemChecked(0, true);
        // The ListView keeps its action mode in a private field, so the test reads it by
        // reflection to run the menu item.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.remove, 0);
        idle();
        // Remove takes only the newest entry of the run, the one 3 hours ago. The 4-hour web entry
        // then fills row 0, so the list still has three rows.
        assertEquals(List.of(web, db, oldWeb), historyIds());
        assertEquals(3, list().getCount());

        open(0);
        shadowOf(history).clickMenuItem(R.id.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("web at "));
        // Confirming the details dialog deletes the web row. That leaves db and oldWeb, and the
        // list is visible again with two rows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(db, oldWeb), historyIds());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(2, list().getCount());

        long local = record(new Connection("Local", "local", ConnectionType.local, null, null,
                new LocalProperties("/bin/sh", null)), ConnectionStatus.success, null, 7);
        // The list reloads only when HistoryUpdatedEvent is posted. Afterwards the rows are db,
        // oldWeb and local, at 5, 6 and 7 hours ago.
        BusProvider.getInstance().post(new HistoryUpdatedEvent());
        idle();
        assertEquals(3, list().getCount());
        Counter counter = new Counter();
        BusProvider.getInstance().register(counter);
        list().setItemChecked(0, true);
        list().setItemChecked(1, true);
        mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        // Deleting two checked rows in one action must post one event, not one per row.
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        BusProvider.getInstance().unregister(counter);
        assertEquals(1, counter.events);
        assertEquals(List.of(local), historyIds());
        assertEquals(1, list().getCount());

        // the second of two rows from the same second is deleted too
        record(ssh("db", 2223, "bob", "pw"), ConnectionStatus.success, null, 8);
        // Both entries use hoursAgo 8 from the same NOW, so their createdAt is equal to the
        // second. After the refresh they sit after local at row 0, and deleting row 2 leaves two
        // of the three entries.
        record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 8);
        BusProvider.getInstance().post(new HistoryUpdatedEvent());
        idle();
        open(2);
        shadowOf(history).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, historyIds().size());
    }

    @Test
    public void addToHostSavesTheEntryAsAHostOnTheLaunchersList() {
        record(ssh("web", 2222, "alice", "abc"), ConnectionStatus.success, null, 3);
        openHistory();
        open(0);
        shadowOf(history).clickMenuItem(R.id.add_to_host);
        idle();
        history.finish();
        // After the history screen finishes, the launcher's controller is taken back to resumed
        // before its host list is read. The last Host row on that list is the one that is checked.
        TestApp.launcher.pause().stop().restart().start().resume();

        Host host = null;
        ListView hosts = launcher.findViewById(R.id.host_list);
        for (int i = 0; i < hosts.getCount(); i++) {
            if (hosts.getItemAtPosition(i) instanceof Host) {
                host = (Host) hosts.getItemAtPosition(i);
            }
        }
        assertEquals("web", host.getAlias());
        assertEquals("127.0.0.1", host.getHost());
        assertEquals(2222, host.getSshProperties().getPortOrDefaultValue());
        assertEquals("alice", host.getSshProperties().getUser());
        assertEquals("abc", host.getSshProperties().getPassword());
        // Add-to-host also writes this exact line under the "Analytics" log tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(
                log -> log.msg.equals("History / Start Connection Clicked / Connection with Password / 0")));
    }

    @Test
    public void reconnectRebindsToTheNewSession() throws Exception {
        try (LoopbackServers servers = LoopbackServers.start()) {
            int port = servers.startSsh("alice", "secret");
            // The entry is recorded as failed, with the real port of a server that accepts these
            // credentials, so reconnecting succeeds.
            long entry = record(ssh("web", port, "alice", "secret"), ConnectionStatus.failed, "timeout", 1);
            openHistory();
            HistoryDetailsFragment details = open(0);
            // Before reconnecting, the details are bound to the history entry's id.
            assertEquals(entry, details.getConnectionId());
            ArrayList<View> found = new ArrayList<>();
            history.getWindow().getDecorView().findViewsWithText(found, "Reconnect",
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            View reconnect = found.get(0);
            // The click listener is removed while a reconnect is in flight. It comes back only
            // after the fragment has rebound to the new terminal session's id.
            reconnect.performClick();
            assertTrue(!reconnect.hasOnClickListeners());
            waitFor(() -> details.getConnectionId() != entry);
            waitFor(reconnect::hasOnClickListeners);
            int session = SessionManager.getInstance().getTerminalSessionIds().get(0);
            assertEquals(session, details.getConnectionId());
            assertNotEquals(entry, details.getConnectionId());
            assertNull(reconnect.getAnimation());
            assertEquals("Success", text(details, R.id.connection_status));
            assertTrue(!shown(details, R.id.connection_errors_layout));
            // Back before the next reconnect opens its session leaves the screen behind
            while (shadowOf(history.getApplication()).getNextStartedActivity() != null) {
            }
            reconnect.performClick();
            // Leaving before that session opens still ends with its terminal screen being started.
            history.getSupportFragmentManager().popBackStackImmediate();
            waitFor(() -> shadowOf(history.getApplication()).getNextStartedActivity() != null);
            // Closing the sessions and idling lets their history rows be written. That makes three
            // rows: the original failed entry plus one per reconnect, with the newest a success
            // without an error.
            SessionManager.getInstance().closeAllTerminalSessions();
            idle();
            List<LastConnectionDbModel> rows = App.getInstance().getLastConnectionDBAdapter().getItemsListBefore("9999");
            assertEquals(3, rows.size());
            assertNotEquals(entry, rows.get(0).getId());
            assertNull(rows.get(0).getErrorMessage());
            assertEquals(ConnectionStatus.success.ordinal(), rows.get(0).getConnectionStatus());
        }
    }
}
