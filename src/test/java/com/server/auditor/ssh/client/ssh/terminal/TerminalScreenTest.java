/*
 * Exercises the terminal screen over a real SSH session. openTerminal launches the app, starts a
 * pty-backed loopback SSH server, saves and taps a host and waits for the prompt. The tests then
 * drive the completion bar through the view's input connection and the tab strip's per-tab menu.
 * Suggestions are read from the bar's shown children and titles from each tab's custom view, and
 * the menu is reached through the panel's private tabMenu popup. Teardown closes sessions and
 * stops the servers if any were started.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static com.server.auditor.ssh.client.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.LoopbackServers;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.TestApp;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TerminalTabsPanel;
import com.valmenex.terminal.colorscheme.ColorSchemes;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.view.TerminalView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The terminal screen on a session to a local SSH server whose shell runs on a pty. Conscrypt is
 * off: under it the test server drops the connection during key exchange.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TerminalScreenTest {
    /**
     * Started inside openTerminal rather than in a constructor, so it is still null in teardown if
     * a test fails before then.
     */
    private LoopbackServers servers;

    @After
    public void tearDown() {
        SessionManager.getInstance().closeAllSessions();
        if (servers != null) {
            servers.close();
        }
    }

    @Test
    public void typingOffersDictionaryCommandsThatATapCompletes() throws Exception {
        TerminalActivity activity = openTerminal();
        TerminalView view = activity.getSessions().getTerminal(0).getTerminalView();
        // The input connection is the channel a soft keyboard uses, so commitText sends characters
        // the way typing would.
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());

        keyboard.commitText("g", 1);
        waitFor(() -> !suggestions(activity).isEmpty());
        // The suggestions for g alone are kept so the test can check that deleting the i brings
        // them back.
        List<String> afterG = suggestions(activity);
        keyboard.commitText("i", 1);
        // Lists compare in order, so the bar must show exactly these three, in this order.
        List<String> afterGi = List.of("git", "git status", "git init");
        waitFor(() -> suggestions(activity).equals(afterGi));
        // output with no key typed leaves them
        view.getEmulator().append(new char[0], 0, 0);
        idle();
        assertEquals(afterGi, suggestions(activity));

        // Deleting one character before the cursor backs the word out to g.
        keyboard.deleteSurroundingText(1, 0);
        waitFor(() -> suggestions(activity).equals(afterG));
        keyboard.commitText("i", 1);
        waitFor(() -> suggestions(activity).equals(afterGi));
        ((ViewGroup) activity.findViewById(R.id.completion_bar)).getChildAt(2).performClick();
        // Tapping the third suggestion, git init, completes the word and empties the bar.
        waitFor(() -> suggestions(activity).isEmpty());
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the shell ran the whole command and shows its prompt again
        waitFor(() -> view.getEmulator().getCursorPosition().x == 2
                && view.getEmulator().getScreenText().matches("(?s).+\n[#$]"));
        // The .git directory in the server's home shows that the whole completed command was sent,
        // not just gi.
        assertTrue(Files.isDirectory(servers.home().resolve(".git")));

        keyboard.commitText("l", 1);
        waitFor(() -> !suggestions(activity).isEmpty());
        // Escape empties the bar.
        view.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        waitFor(() -> suggestions(activity).isEmpty());

        // a word ending in the last column is searched with its last letter
        keyboard.commitText(" ".repeat(78 - view.getEmulator().getCursorPosition().x) + "g", 1);
        // Spaces carry the cursor from the prompt to column 78, g lands there, and the cursor
        // moves to 79. The i is then written in column 79, so the word ends in the last column.
        waitFor(() -> view.getEmulator().getCursorPosition().x == 79);
        keyboard.commitText("i", 1);
        waitFor(() -> suggestions(activity).equals(afterGi));
    }

    @Test
    public void tabMenuClonesRecoloursRenamesAndCloses() throws Exception {
        // The stored default scheme, which the neutral button in the scheme dialog later restores.
        App.getInstance().getPreferences().edit().putString("color_scheme_settings", "Solarized Dark").commit();
        TerminalActivity activity = openTerminal();
        TerminalTabsPanel panel = activity.getTabsPanel();
        View strip = activity.findViewById(R.id.terminal_tabs_container);
        // a short portrait screen shows the tabs, without quick connect, and fades them after 2 s
        assertFalse(panel.isPanelVisible());
        // At 1.9 s the strip is still visible. At 2.1 s, past the 2 s delay, it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, strip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, strip.getVisibility());
        // a tall one keeps them
        RuntimeEnvironment.setQualifiers("h720dp");
        // setQualifiers only changes the configuration, so updateVisibility is called to make the
        // panel read the new height.
        panel.updateVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(panel.isPanelVisible());
        assertEquals(View.VISIBLE, strip.getVisibility());

        TabLayout tabs = panel.getTabLayout();
        // Menu item 0 clones the tab. The clone opens as a second box tab and becomes the selected
        // one.
        menu(activity, 0);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(List.of("box", "box"), titles(tabs));
        assertEquals(1, tabs.getSelectedTabPosition());
        // The clone's session id is kept to check later that renaming leaves the session open and
        // closing ends it.
        int clone = activity.getSessions().getTerminal(1).getSessionId();

        // Item 1 opens the scheme grid. Clicking Monokai's index applies it to the selected tab's
        // emulator at once, and the neutral button goes back to the stored Solarized Dark.
        menu(activity, 1);
        AlertDialog schemes = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = schemes.findViewById(R.id.scheme_grid_view);
        int monokai = ColorSchemes.SCHEME_NAMES.indexOf("Monokai");
        grid.performItemClick(grid, monokai, monokai);
        TerminalEmulator emulator = activity.getSessions().getTerminal(1).getTerminalView().getEmulator();
        assertEquals("Monokai", emulator.getColorScheme().getName());
        schemes.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Solarized Dark", emulator.getColorScheme().getName());
        schemes.dismiss();

        // Item 2 renames only the selected tab, and its session stays open.
        menu(activity, 2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("build");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("box", "build"), titles(tabs));
        assertNotNull(SessionManager.getInstance().getTerminalSession(clone));

        // Item 3 closes the selected tab together with its session.
        menu(activity, 3);
        waitFor(() -> tabs.getTabCount() == 1);
        assertEquals(List.of("box"), titles(tabs));
        assertNull(SessionManager.getInstance().getTerminalSession(clone));

        // a menu opened on the second tab renames that tab after the first one closes
        menu(activity, 0);
        waitFor(() -> tabs.getTabCount() == 2);
        // The menu is opened on the selected second tab and kept open while the first tab's
        // session closes beneath it. Its rename item must then act on the one tab that remains.
        ListView open = openMenu(activity);
        SessionManager.getInstance().closeTerminalSessionById(activity.getSessions().getTerminal(0).getSessionId(), true);
        waitFor(() -> tabs.getTabCount() == 1);
        open.getAdapter().getView(2, null, open).performClick();
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("last");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("last"), titles(tabs));
    }

    /**
     * Opens the selected tab's menu and taps its item.
     */
    private static void menu(TerminalActivity activity, int item) throws Exception {
        ListView list = openMenu(activity);
        list.getAdapter().getView(item, null, list).performClick();
        idle();
    }

    /**
     * Taps the image in the selected tab's custom view to open the popup. It then reads the
     * private tabMenu field to reach the popup's list.
     */
    private static ListView openMenu(TerminalActivity activity) throws Exception {
        TabLayout tabs = activity.getTabsPanel().getTabLayout();
        tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView().findViewById(R.id.image).performClick();
        Field menu = TerminalTabsPanel.class.getDeclaredField("tabMenu");
        menu.setAccessible(true);
        return ((ListPopupWindow) menu.get(activity.getTabsPanel())).getListView();
    }

    /**
     * Collects each tab's title from the title text in its custom view, in tab order.
     */
    private static List<String> titles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Saves a host for a local SSH server, taps it on the launcher and returns the terminal screen
     * once the shell's prompt shows.
     */
    private TerminalActivity openTerminal() throws Exception {
        // TestApp.launch runs first. It closes the previous test's sessions and resets the bus
        // before the server starts.
        SshNavigationDrawerActivity launcher = TestApp.launch();
        servers = LoopbackServers.start();
        // pty is set before startSsh, so this server's shell runs on a pty.
        servers.pty = true;
        int port = servers.startSsh("user", "secret");
        HostDBModel host = new HostDBModel("box", null, "127.0.0.1");
        host.setSshConfigId(App.getInstance().getSshConfigDBAdapter()
                .add(new SshRemoteConfigDBModel(port, "user", "secret", null, null)));
        App.getInstance().getHostsDBAdapter().add(host);
        // The host was added after the launcher had loaded, so the list is reloaded to include it.
        launcher.loadHosts(null);
        ListView list = launcher.findViewById(R.id.host_list);
        int row = 0;
        // Moves past the entries that are not a Connection to reach the first connection row.
        while (!(launcher.getAdapter().getSectionedItem(row) instanceof Connection)) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent[] started = new Intent[1];
        // Takes the first started activity intent, whatever its class.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, started[0]).setup().get();
        TerminalEmulator emulator = activity.getSessions().getTerminal(0).getTerminalView().getEmulator();
        // The cursor at column 2 means the prompt has been printed and the shell is waiting for
        // input.
        waitFor(() -> emulator.getCursorPosition().x == 2);
        return activity;
    }

    private static List<String> suggestions(TerminalActivity activity) {
        ViewGroup bar = activity.findViewById(R.id.completion_bar);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Only shown children count, so hidden slots in the bar are left out. Each shown child
            // is cast to TextView.
            if (bar.getChildAt(i).isShown()) {
                texts.add(((TextView) bar.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static void idle() {
        // Also answers a host-key question with yes, as TestApp.idle does.
        TestApp.idle();
    }
}
