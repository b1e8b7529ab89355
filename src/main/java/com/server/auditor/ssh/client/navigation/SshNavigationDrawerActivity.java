/*
 * Shows saved hosts and groups in a sectioned list that a text field filters. A tap becomes group
 * navigation or a connection, and the kind of connection depends on the mode picked in the menu.
 * The session service is bound in onCreate, and the first load waits for the binding through
 * runWhenConnected. Later loads happen on restart, on a mode change, on a group tap and on Back.
 * Back walks up one group before it leaves the screen. Session and history events from the bus
 * only redraw the current rows; they do not read the database again.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.models.PortForwardingRule;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionClosedEvent;
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ui.hostlist.adapter.SortedHostsAdapter;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.valmenex.terminal.session.TerminalSessionInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: binds the session service and shows the saved hosts and groups. A tap opens a
 * group, or connects a host as the list's mode says.
 */
public class SshNavigationDrawerActivity extends AppCompatActivity {

    /**
     * Work that needs the session service, run once it is bound.
     */
    public interface PendingAction {
        void execute();
    }

    private SortedHostsAdapter adapter;
    /**
     * Starts as Common and decides what a host tap does; it is handed to the adapter again on
     * every load.
     */
    private SortedHostsAdapter.ListMode mode = SortedHostsAdapter.ListMode.Common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adapter = new SortedHostsAdapter(this);
        final ListView listView = (ListView) findViewById(R.id.host_list);
        // The list shows the adapter's sectioned view, so a tap position must be mapped through
        // getSectionedItem, not used as a raw index.
        listView.setAdapter(adapter.getSectionedAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemTapped(adapter.getSectionedItem(position));
            }
        });
        ((EditText) findViewById(R.id.host_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters after every edit, using the whole current text.
                adapter.filter(s.toString());
            }
        });
        // Binding comes first; the host list is loaded only through the pending action below, once
        // the service is connected.
        SessionManager.getInstance().bindService(this);
        SessionManager.getInstance().runWhenConnected(new PendingAction() {
            @Override
            public void execute() {
                loadHosts(null);
            }
        });
        BusProvider.getInstance().register(this);
    }

    /**
     * Back from another screen, such as the history that may have added hosts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the group that was open, so coming back keeps the user's place.
        loadHosts(adapter.getGroupId());
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        SessionManager.getInstance().unbindService(this);
        super.onDestroy();
    }

    public SortedHostsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the hosts and groups of a group, or of the top level for null.
     */
    public void loadHosts(Long groupId) {
        // On every load the mode goes to the adapter before the items, then the list is told to
        // redraw.
        adapter.setMode(mode);
        adapter.loadItems(App.getInstance().getHostsDBAdapter().getHostList(), groupId);
        adapter.notifyDataSetChanged();
    }

    private void onItemTapped(Object item) {
        if (item instanceof GroupDBModel) {
            // Opening a group is just a reload with that group's id.
            loadHosts(((GroupDBModel) item).getIdInDatabase());
        } else if (item instanceof Connection) {
            Connection connection = (Connection) item;
            // Local connections never get an SFTP session; in SFTP mode they fall through to the
            // plain connect, as every host does in Common and ExportSshKey modes.
            if (mode == SortedHostsAdapter.ListMode.SFTP && connection.getType() != ConnectionType.local) {
                // The connection id is narrowed to int for this call, and the listener ignores
                // every outcome.
                SessionManager.getInstance().connectSftpSession(connection, (int) connection.getId(), new SessionListener() {
                    @Override
                    public void onSessionOpened(TerminalSessionInfo session) {
                    }

                    @Override
                    public void onSessionClosed(TerminalSessionInfo session) {
                    }

                    @Override
                    public void onConnectionFailed(int code) {
                    }
                });
            } else if (mode == SortedHostsAdapter.ListMode.PortForwarding) {
                // This branch is taken for local hosts as well as remote ones.
                askPortForwardingRule(connection);
            } else {
                SshConnector.connect(this, connection);
            }
        }
    }

    /**
     * Asks for the local port and the destination, then starts forwarding over the host.
     */
    private void askPortForwardingRule(final Connection connection) {
        // Three stacked fields in order: bind port, destination host and destination port. The
        // port fields take digits only.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText bindPort = field(layout, R.string.bind_port_hint, InputType.TYPE_CLASS_NUMBER);
        final EditText host = field(layout, R.string.destination_host_hint, InputType.TYPE_CLASS_TEXT);
        final EditText port = field(layout, R.string.destination_port_hint, InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.port_forwarding_rule)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ports are required, or OK just closes the dialog; an empty
                        // destination host is passed on as it is.
                        if (bindPort.length() == 0 || port.length() == 0) {
                            return;
                        }
                        // The bind address is the loopback address, and the two ports are parsed
                        // from the fields' text.
                        PortForwardingRule rule = new PortForwardingRule(true, "127.0.0.1",
                                Integer.parseInt(bindPort.getText().toString()), host.getText().toString(),
                                Integer.parseInt(port.getText().toString()));
                        SessionManager.getInstance().addPortForwardingRule(connection, rule, connection.getId());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Adds a hinted EditText to the layout and returns it, so the OK handler can read it later.
     */
    private EditText field(LinearLayout layout, int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    @Override
    public void onBackPressed() {
        // Inside a group, Back shows the parent group's contents; a group no longer in the
        // database falls back to the top level. Only at the top level does Back leave the screen.
        Long groupId = adapter.getGroupId();
        if (groupId != null) {
            GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
            loadHosts(group != null ? group.getParentGroupId() : null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.host_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A mode item only switches the mode and falls through to the reload; history opens its
        // own screen and returns at once.
        if (id == R.id.mode_hosts) {
            mode = SortedHostsAdapter.ListMode.Common;
        } else if (id == R.id.mode_sftp) {
            mode = SortedHostsAdapter.ListMode.SFTP;
        } else if (id == R.id.mode_port_forwarding) {
            mode = SortedHostsAdapter.ListMode.PortForwarding;
        } else if (id == R.id.mode_export_ssh_key) {
            mode = SortedHostsAdapter.ListMode.ExportSshKey;
        } else if (id == R.id.history) {
            startActivity(new Intent(this, HistoryActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Reloads the current group so the rows are rebuilt for the new mode.
        loadHosts(adapter.getGroupId());
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionConnected(SessionConnectedEvent event) {
        // Session changes only redraw the rows; host data is not read again.
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionClosed(SessionClosedEvent event) {
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        // A history change only redraws; hosts added on the history screen are picked up by
        // onRestart.
        adapter.notifyDataSetChanged();
    }
}
