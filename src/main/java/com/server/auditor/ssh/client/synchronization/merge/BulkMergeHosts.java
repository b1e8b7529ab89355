/*
 * Writes host records received from the sync server into the local database. mergeDefaultTime
 * builds a HostDBModel from HostFullData, maps the OS name onto a known type, and turns the server
 * ids of the referenced SSH config, Telnet config and group into local row ids. It then marks the
 * host synced and saves it by local id when one is given, or else by server id; mergeFirstTime
 * does exactly the same. deleteItems removes hosts by server id. The four database adapters are
 * taken from the App singleton when the object is created.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import android.text.TextUtils;

import com.valmenex.terminal.logging.crash.CrashReporter;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.os.HostOsTypes;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeHosts extends BulkDataMergeService<HostFullData> {

    private HostsDBAdapter mHostsDBAdapter = App.getInstance().getHostsDBAdapter();
    private SshConfigDBAdapter mSshConfigDBAdapter = App.getInstance().getSshConfigDBAdapter();
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter = App.getInstance().getTelnetConfigDBAdapter();
    private GroupDBAdapter mGroupDBAdapter = App.getInstance().getGroupDBAdapter();

    @Override
    public void mergeFirstTime(final HostFullData hostData) {
        mergeDefaultTime(hostData);
    }

    @Override
    public void mergeDefaultTime(final HostFullData hostData) {
        // A null host is ignored without any error.
        if (hostData != null) {
            WithRecourseId sshConfig = hostData.getSshConfig();
            WithRecourseId telnetConfig = hostData.getTelnetConfig();
            WithRecourseId groupId = hostData.getGroup();

            HostDBModel host;
            // If the model cannot be built from label, icon and address, the exception is reported
            // and this host is skipped, so its local row is left unchanged.
            try {
                host = new HostDBModel(hostData.getLabel(), hostData.getIcon(), hostData.getAddress());
            } catch (Exception e) {
                CrashReporter.getInstance().getLogger().logException(e);
                return;
            }

            //fix backward compatibility of OS value
            if (!TextUtils.isEmpty(hostData.getOsName())) {
                // Tries the name as an OsModelType constant first, then as an OsNameType converted
                // with toModelType, then falls back to none; valueOf is case-sensitive, so a name
                // whose case matches neither enum also ends as none.
                try {
                    host.setOsModelType(HostOsTypes.OsModelType.valueOf(hostData.getOsName()));
                } catch (IllegalArgumentException e) {
                    try {
                        host.setOsModelType(HostOsTypes.OsNameType.valueOf(hostData.getOsName()).toModelType());
                    } catch (IllegalArgumentException e1) {
                        host.setOsModelType(HostOsTypes.OsModelType.none);
                    }

                }
            } else {
                host.setOsModelType(HostOsTypes.OsModelType.none);
            }

            // A missing reference resets the config id, but a reference whose local copy is not
            // found leaves the id as the new model holds it.
            if(sshConfig != null){
                SshRemoteConfigDBModel sshConfigItem = mSshConfigDBAdapter.getItemByRemoteId(sshConfig.getId());
                if(sshConfigItem != null){
                    host.setSshConfigId(sshConfigItem.getIdInDatabase());
                }
            } else {
                host.resetSshConfigId();
            }

            if(telnetConfig != null){
                TelnetRemoteConfigDBModel telnetConfigItem = mTelnetConfigDBAdapter.getItemByRemoteId(telnetConfig.getId());
                if(telnetConfigItem != null){
                    host.setTelnetConfigId(telnetConfigItem.getIdInDatabase());
                }
            } else {
                host.resetTelnetConfigId();
            }

            // Follows the same rule as the configs: an absent group resets the id, and an unknown
            // remote group leaves it as built.
            if(groupId != null){
                GroupDBModel group = mGroupDBAdapter.getItemByRemoteId(groupId.getId());
                if(group != null){
                    host.setGroupId(group.getIdInDatabase());
                }
            } else {
                host.resetGroupId();
            }

            // Keeps the server id and server update time on the row so later syncs can match it.
            host.setIdOnServer(hostData.getId());
            host.setUpdatedAtTime(hostData.getUpdatedAt());
            // The server's interaction date is turned into the local form by DateFormatter.
            host.setInteractionDate(DateFormatter.convertServerDate(hostData.getInteractionDate()));

            // The row now matches the server copy, so it is stored as synced.
            host.setStatus(SyncableModel.STATUS_SYNCED);

            // Without a local id the row is found by its server id. With one, the local id is also
            // set on the model and the row is updated by that id, which ties a locally known host
            // to its server id.
            if (hostData.getLocalId() == null) {
                mHostsDBAdapter.editByRemoteId(hostData.getId(), host);
            } else {
                host.setIdInDatabase(hostData.getLocalId());
                mHostsDBAdapter.editByLocalId(hostData.getLocalId(), host);
            }
        }
    }

    @Override
    public void deleteItems(final DeleteSet set) {
        // Each entry is a server id; if set.hosts were null, the loop would throw
        // NullPointerException.
        for (Long id : set.hosts) {
            mHostsDBAdapter.removeItemByRemoteId(id);
        }
    }



}
