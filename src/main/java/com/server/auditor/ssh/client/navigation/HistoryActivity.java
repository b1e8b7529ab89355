/*
 * Lists past connections in a ListView built in code, whose ArrayAdapter shows each UsedHost by
 * the title from its HistoryUtils bundle. A tap pushes a details fragment onto the back stack and
 * hides the list; when the stack empties, the list comes back and reloads. Long-press actions on
 * the checked rows go to the HistoryListener. The activity's ConnectionManager side (remove, save,
 * saveHost) writes straight to the database. Rows reload from the last-connection table on create,
 * on return to the top, on each HistoryUpdatedEvent and after each removal.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryListener;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.fragments.history.HistoryUtils;
import com.server.auditor.ssh.client.fragments.history.LocalHistoryFragment;
import com.server.auditor.ssh.client.interfaces.ConnectionManager;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Past connections, newest first with runs of equal ones collapsed. A tap shows the details in
 * place; selected rows can be connected, added to hosts, removed or deleted.
 */
public class HistoryActivity extends AppCompatActivity implements ConnectionManager, AbsListView.MultiChoiceModeListener {
    private ListView listView;
    private ArrayAdapter<UsedHost> adapter;
    /**
     * Receives the actions for checked rows; it is built with this activity as both constructor
     * arguments.
     */
    private HistoryListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = new HistoryListener(this, this);
        // The activated row layout highlights checked rows while the multi-choice action mode is
        // on.
        adapter = new ArrayAdapter<UsedHost>(this, android.R.layout.simple_list_item_activated_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Expects each row to be a single TextView, as the framework layout is; the text
                // comes from the history bundle rather than from toString.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(HistoryUtils.buildHistoryBundle(getContext(), getItem(position))
                        .getCharSequence("history_item_title"));
                return view;
            }

            @Override
            public long getItemId(int position) {
                // Item ids are the entries' own ids, so getCheckedItemIds hands back entry ids for
                // delete.
                return getItem(position).getId();
            }

            @Override
            public boolean hasStableIds() {
                // ListView's getCheckedItemIds returns nothing unless the adapter reports stable
                // ids.
                return true;
            }
        };
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showDetails(adapter.getItem(position)));
        // A long press starts a contextual action mode that lets several rows be checked; this
        // activity handles it below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        setContentView(listView);
        final FragmentManager fragments = getSupportFragmentManager();
        // The details fragment is placed in the same content container as the list, so the list is
        // hidden while any entry is on the back stack.
        fragments.addOnBackStackChangedListener(() -> {
            boolean top = fragments.getBackStackEntryCount() == 0;
            listView.setVisibility(top ? View.VISIBLE : View.GONE);
            // Back at the top, the title is reset and the rows are reloaded, so changes made while
            // the list was hidden show.
            if (top) {
                setTitle(R.string.history);
                load();
            }
        });
        setTitle(R.string.history);
        load();
        // Unregistered in onDestroy, so bus events reach this activity only while it exists.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilds all rows; clear and addAll each notify the ListView, so it redraws with the fresh
     * entries.
     */
    private void load() {
        LastConnectionDBAdapter history = App.getInstance().getLastConnectionDBAdapter();
        adapter.clear();
        adapter.addAll(history.getItemsForBaseAdapter(history.getItemList(null, null)));
    }

    /**
     * The details answer add-to-host through the receiver, which saves the entry as a host.
     */
    private void showDetails(final UsedHost host) {
        // Created on the main thread, so results are delivered there; the code and bundle are
        // ignored, and any result saves the entry.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                listener.onHostSaved(host, host.getId());
            }
        };
        // Local-type entries get their own details fragment; every other type uses
        // HistoryDetailsFragment.
        Fragment details = host.getType() == ConnectionType.local
                ? LocalHistoryFragment.newLocalInstance(host, receiver)
                : HistoryDetailsFragment.newInstance(host, receiver);
        // The back-stack entry lets Back pop the details, which fires the listener that shows the
        // list again.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, details)
                .addToBackStack(null).commit();
    }

    /**
     * Delivered on the main thread, where the adapter may be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        load();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The connection editor's menu plus a Remove item; any item other than delete, reconnect
        // or remove is handled as save below.
        mode.getMenuInflater().inflate(R.menu.connection_editor_menu, menu);
        menu.add(Menu.NONE, R.id.remove, Menu.NONE, R.string.remove);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu never changes after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // Delete needs only the stable ids; the other actions need the UsedHost objects, so
            // they read checked positions.
            listener.onDeleteMany(listView.getCheckedItemIds());
        } else {
            // The rows are taken first: a removal reloads the list.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            List<UsedHost> hosts = new ArrayList<>();
            // The array may also hold positions that were unchecked, so only true values count.
            // For example, if rows 0 and 2 are checked, keys 0 and 2 are gathered.
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    hosts.add(adapter.getItem(checked.keyAt(i)));
                }
            }
            for (UsedHost host : hosts) {
                if (item.getItemId() == R.id.reconnect) {
                    listener.onConnect(host);
                } else if (item.getItemId() == R.id.remove) {
                    listener.onRemove(host);
                } else {
                    listener.onSave(host);
                }
            }
        }
        // Ending the mode also clears the checked rows.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public void remove(Connection connection) {
        // Deletes by local id, then reloads so the row disappears at once.
        App.getInstance().getLastConnectionDBAdapter().removeItemByLocalId(connection.getId());
        load();
    }

    @Override
    public void save(Connection connection) {
        // Expects a UsedHost; the cast throws for any other Connection.
        saveHost((UsedHost) connection);
    }

    /**
     * Writes the entry as a host with its ssh or telnet config: port, user and password.
     */
    @Override
    public void saveHost(UsedHost usedHost) {
        App app = App.getInstance();
        // The host keeps the entry's alias and address; the middle argument is null.
        HostDBModel host = new HostDBModel(usedHost.getAlias(), null, usedHost.getHost());
        ConnectionRemoteProperties ssh = usedHost.getSshProperties();
        ConnectionRemoteProperties telnet = usedHost.getTelnetProperties();
        // When an entry has both property sets, only the ssh config is saved; with neither, the
        // host gets no config id.
        if (ssh != null) {
            host.setSshConfigId(app.getSshConfigDBAdapter().add(new SshRemoteConfigDBModel(ssh.getPort(),
                    ssh.getUser(), ssh.getPassword(), ssh.getColorScheme(), ssh.getCharset())));
        } else if (telnet != null) {
            host.setTelnetConfigId(app.getTelnetConfigDBAdapter().add(new TelnetRemoteConfigDBModel(telnet.getPort(),
                    telnet.getUser(), telnet.getPassword(), telnet.getColorScheme(), telnet.getCharset())));
        }
        // The host is inserted last, so it carries the config id returned by the insert above.
        app.getHostsDBAdapter().add(host);
    }
}
