/*
 * Tests the host list screen of SshNavigationDrawerActivity against hosts and groups stored
 * through the same merge path as sync. Each row is rendered through the list's adapter into
 * "#header" or "alias|label" strings. The tests check group navigation and back, name and date
 * sorting, multi-word filtering with highlights, and the extra local entry in SFTP mode. The
 * activity reads the sort preference and stored hosts only when it loads, so a test reloads with
 * loadHosts after changing either.
 */
package com.server.auditor.ssh.client.ui.hostlist;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.TestApp;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HostListTest {

    /**
     * This is the root under name sorting. Only top-level groups appear, but every host is listed.
     * A group's count includes hosts in its subgroups, so prod counts pg, which sits in db.
     */
    private static final List<String> ROOT = List.of("#Groups", "ops|no hosts", "prod|2 hosts",
            "#Hosts", "alpha|a.example", "pg|10.0.0.2", "web|10.0.0.1");

    /** Groups prod > db, ops and hosts web (in prod), pg (in db), alpha merged from server JSON. */
    private SshNavigationDrawerActivity launchWithHosts() {
        // group returns prod's database id, which becomes db's parent. The server ids 10 to 12 are
        // what the host JSON's group ids point at.
        group("db", group("prod", null, 10, "2021-01-01 00:00:00"), 11, null);
        group("ops", null, 12, "2020-01-01 00:00:00");
        BulkMergeHosts merge = new BulkMergeHosts();
        // Hosts are merged after the groups exist, because a group id with no matching row would
        // be stored as null.
        for (String json : new String[]{
                "{'id':1,'label':'web','address':'10.0.0.1','group':{'id':10},'interaction_date':'2019-05-01T10:00:00Z'}",
                "{'id':2,'label':'pg','address':'10.0.0.2','group':{'id':11},'interaction_date':'2019-05-01T12:00:00+01:00'}",
                "{'id':3,'label':'alpha','address':'a.example'}"}) {
            merge.mergeDefaultTime(new Gson().fromJson(json, HostFullData.class));
        }
        // The activity is launched last so that its first load finds all the data.
        return TestApp.launch();
    }

    private static long group(String title, Long parent, long serverId, String updatedAt) {
        GroupDBModel group = new GroupDBModel(title, parent);
        group.setIdOnServer(serverId);
        group.setUpdatedAtTime(updatedAt);
        return App.getInstance().getGroupDBAdapter().add(group);
    }

    /** Each row as "#header" or "alias|label", as the list's own adapter renders it. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh view for each row, so no
            // recycled text leaks between rows.
            View view = adapter.getView(i, null, list);
            TextView alias = view.findViewById(R.id.alias);
            // Header rows have no alias view and are plain TextViews themselves.
            rows.add(alias == null ? "#" + ((TextView) view).getText()
                    : alias.getText() + "|" + ((TextView) view.findViewById(R.id.label)).getText());
        }
        return rows;
    }

    @Test
    public void launcherShowsMergedHostsUnderGroupsAndOpensGroups() {
        SshNavigationDrawerActivity activity = launchWithHosts();
        ListView list = activity.findViewById(R.id.host_list);
        assertEquals(ROOT, rows(list));
        // Position 0 is the Groups header and 1 is ops, so position 2 opens prod.
        list.performItemClick(null, 2, 2); // prod
        assertEquals(List.of("#Groups", "db|1 host", "#Hosts", "pg|10.0.0.2", "web|10.0.0.1"), rows(list));
        list.performItemClick(null, 1, 1); // db
        assertEquals(List.of("#Hosts", "pg|10.0.0.2"), rows(list));
        // One back press per level opened returns the list to the root.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(ROOT, rows(list));
    }

    @Test
    public void sortPreferenceFilterWordsAndModes() {
        SshNavigationDrawerActivity activity = launchWithHosts();
        ListView list = activity.findViewById(R.id.host_list);

        // ByDate: newest first, undated last, for groups (updated_at) and hosts (interaction date).
        SharedPreferences prefs = App.getInstance().getPreferences();
        // Under ByDate, prod's updated_at is later than ops's. pg's interaction time is 11:00 UTC,
        // an hour after web's, and alpha has no date, so it sorts last.
        prefs.edit().putString("hosts_sort_type", "ByDate").commit();
        activity.loadHosts(null);
        assertEquals(List.of("#Groups", "prod|2 hosts", "ops|no hosts",
                "#Hosts", "pg|10.0.0.2", "web|10.0.0.1", "alpha|a.example"), rows(list));
        prefs.edit().putString("hosts_sort_type", "ByName").commit();

        // Every word must match a host; groups match by title prefix; matches are highlighted.
        EditText filter = activity.findViewById(R.id.host_filter);
        // Both words must match: web's address lacks ".2", so only pg is left. No group matches,
        // so the Groups header disappears as well.
        filter.setText("10.0 .2");
        assertEquals(List.of("#Hosts", "pg|10.0.0.2"), rows(list));
        Spanned label = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.label)).getText();
        // pg's label gets one highlight span for each matched word, both within its eight
        // characters.
        assertEquals(2, label.getSpans(0, 8, BackgroundColorSpan.class).length);
        // "pr" is a prefix of the title prod and of no host field, so only the group section
        // remains.
        filter.setText("pr");
        assertEquals(List.of("#Groups", "prod|2 hosts"), rows(list));
        filter.setText("");

        // SFTP offers the local entry ahead of the hosts, and filter words match it too.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mode_sftp));
        assertEquals(List.of("#Groups", "ops|no hosts", "prod|2 hosts", "#Other", "Local Terminal|localhost",
                "#Hosts", "alpha|a.example", "pg|10.0.0.2", "web|10.0.0.1"), rows(list));
        filter.setText("local");
        assertEquals(List.of("#Other", "Local Terminal|localhost"), rows(list));
        filter.setText("");
        // These two modes show the same rows as the default mode, with no extra local entry.
        for (int mode : new int[]{R.id.mode_port_forwarding, R.id.mode_export_ssh_key}) {
            activity.onOptionsItemSelected(new RoboMenuItem(mode));
            assertEquals(ROOT, rows(list));
        }
        // A host with no address is matched by its alias alone.
        new BulkMergeHosts().mergeDefaultTime(new Gson().fromJson("{'id':4,'label':'spare'}", HostFullData.class));
        activity.loadHosts(null);
        filter.setText("spare");
        assertEquals(List.of("#Hosts", "spare|"), rows(list));
    }
}
