/*
 * Binds the hosts table to HostDBModel and builds the Host objects the host list shows.
 * getHostList loads the whole ssh_config, telnet_config and groups tables once into maps keyed by
 * local id. It then resolves each live host's references by map lookup instead of running a query
 * per host. The config rows found decide the connection type and which property objects each Host
 * receives.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    /**
     * Always bound with STATUS_DELETED as its argument.
     */
    private static final String NOT_DELETED = "status<>?";

    public HostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return DbHelper.TABLE_HOSTS;
    }

    @Override
    public HostDBModel createItemFromCursor(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    @Override
    public HostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * Overwrites the host's row, found by its local id.
     */
    public int putItem(HostDBModel host) {
        // The host must already carry its local id, set by add or read from a cursor; with the
        // default id 0 no row matches and 0 is returned.
        return editByLocalId(host.getIdInDatabase(), host);
    }

    /**
     * The number of not deleted hosts directly in the group with that local id.
     */
    public int getItemsCountWhichNotDeleted(long groupId) {
        int count = 0;
        // Only _id is fetched because just the row count is used.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"_id"},
                "group_id=? AND " + NOT_DELETED,
                new String[]{String.valueOf(groupId), String.valueOf(SyncableModel.STATUS_DELETED)}, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * The not deleted hosts as the host list shows them, with their ssh/telnet config, group and
     * OS. The type is ssh with an ssh config or with no config, telnet with only a telnet config,
     * and both_ssh_telnet with both.
     */
    public List<Host> getHostList() {
        // The maps hold every row of each table, including rows marked deleted, so a live host can
        // still resolve a config or group whose row has that status.
        Map<Long, SshRemoteConfigDBModel> sshConfigs = new HashMap<>();
        for (SshRemoteConfigDBModel config : new SshConfigDBAdapter(mContentResolver).getItemList()) {
            sshConfigs.put(config.getIdInDatabase(), config);
        }
        Map<Long, TelnetRemoteConfigDBModel> telnetConfigs = new HashMap<>();
        for (TelnetRemoteConfigDBModel config : new TelnetConfigDBAdapter(mContentResolver).getItemList()) {
            telnetConfigs.put(config.getIdInDatabase(), config);
        }
        Map<Long, GroupDBModel> groups = new HashMap<>();
        for (GroupDBModel group : new GroupDBAdapter(mContentResolver).getItemList()) {
            groups.put(group.getIdInDatabase(), group);
        }

        List<Host> hosts = new ArrayList<>();
        for (HostDBModel item : getItemList(NOT_DELETED,
                new String[]{String.valueOf(SyncableModel.STATUS_DELETED)})) {
            // An id with no matching row gives null, the same as having no id.
            SshRemoteConfigDBModel sshConfig = item.getSshConfigId() != null
                    ? sshConfigs.get(item.getSshConfigId()) : null;
            TelnetRemoteConfigDBModel telnetConfig = item.getTelnetConfigId() != null
                    ? telnetConfigs.get(item.getTelnetConfigId()) : null;
            GroupDBModel group = item.getGroupId() != null ? groups.get(item.getGroupId()) : null;

            ConnectionType type;
            // For example, a host with both config ids gives both_ssh_telnet, one with only a
            // telnet id gives telnet, and one with neither gives ssh.
            if (sshConfig != null && telnetConfig != null) {
                type = ConnectionType.both_ssh_telnet;
            } else if (telnetConfig != null) {
                type = ConnectionType.telnet;
            } else {
                type = ConnectionType.ssh;
            }

            SshProperties sshProperties = null;
            if (sshConfig != null) {
                sshProperties = new SshProperties(sshConfig.getPort(),
                        new Identity(sshConfig.getUsername(), sshConfig.getPassword(), null));
                sshProperties.setColorScheme(sshConfig.getColorScheme());
                sshProperties.setCharset(sshConfig.getCharset());
            } else if (type == ConnectionType.ssh) {
                sshProperties = new SshProperties(null, null);
            }

            TelnetProperties telnetProperties = null;
            if (telnetConfig != null) {
                telnetProperties = new TelnetProperties(telnetConfig.getPort(),
                        new TelnetIdentity(telnetConfig.getUsername(), telnetConfig.getPassword(), false));
                telnetProperties.setColorScheme(telnetConfig.getColorScheme());
                telnetProperties.setCharset(telnetConfig.getCharset());
            }

            Host host = new Host(item.getIdInDatabase(), item.getLabel(), item.getAddress(), type,
                    sshProperties, telnetProperties, group, item.getInteractionDate());
            // Set after construction; it is never null because HostDBModel reads a missing name as
            // none.
            host.setOsModelType(item.getOsModelType());
            hosts.add(host);
        }
        return hosts;
    }
}
