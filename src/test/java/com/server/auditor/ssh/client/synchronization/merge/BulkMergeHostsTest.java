/*
 * Tests how BulkMergeHosts writes server host records into the local hosts table. Records are
 * inserted or edited by server id, or attached to an existing local row through local_id. Deletion
 * goes by server id. OS names map to OsModelType. References to ssh config, telnet config and
 * group resolve to local database ids only when a row with that server id exists. Every record is
 * parsed from single-quoted JSON by Gson's lenient reader and read back by server id, so
 * assertions see the stored row.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.os.HostOsTypes.OsModelType;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BulkMergeHostsTest {

    private final HostsDBAdapter hosts = App.getInstance().getHostsDBAdapter();
    private final BulkMergeHosts merge = new BulkMergeHosts();

    /**
     * The model is returned from the database rather than from the parsed data, so it shows
     * exactly what the merge stored.
     */
    private HostDBModel merge(String json) {
        HostFullData data = new Gson().fromJson(json, HostFullData.class);
        merge.mergeDefaultTime(data);
        return hosts.getItemByRemoteId(data.getId());
    }

    @Test
    public void serverHostsAreInsertedOrEditedByServerIdOrLocalId() {
        HostDBModel first = merge("{'id':5,'label':'a','address':'h1'}");
        // Same server id 5, so the existing row is edited in place. The time 10:20:30.123+02:00 is
        // stored as 08:20:30, converted to UTC with the milliseconds dropped.
        HostDBModel again = merge("{'id':5,'label':'b','address':'h2','interaction_date':'2016-05-18T10:20:30.123+02:00'}");
        assertEquals(first.getIdInDatabase(), again.getIdInDatabase());
        assertEquals(List.of("b", "h2", "2016-05-18 08:20:30", 0),
                List.of(again.getLabel(), again.getAddress(), again.getInteractionDate(), again.getStatus()));

        HostDBModel local = new HostDBModel("mine", null, "h3");
        hosts.add(local);
        // local_id is the local row's database id, so the server record is attached to that row
        // instead of being inserted. The table then holds two rows: host 5 and this one.
        HostDBModel synced = merge("{'id':6,'local_id':" + local.getIdInDatabase() + ",'label':'mine2','address':'h3'}");
        assertEquals(List.of(local.getIdInDatabase(), "mine2", 2),
                List.of(synced.getIdInDatabase(), synced.getLabel(), hosts.getItemList().size()));

        // Server id 404 has no row and is skipped without error; only host 5 is removed.
        merge.deleteItems(new Gson().fromJson("{'hosts':[5,404]}", DeleteSet.class));
        assertNull(hosts.getItemByRemoteId(5L));
        assertEquals(1, hosts.getItemList().size());
    }

    @Test
    public void osNamesAndReferencesAreResolvedAsTheCodeSays() {
        // Each pair holds the JSON literal and the expected enum constant. A case-variant like
        // "OSX" maps to macos, while an unknown name or null falls back to none.
        for (String[] os : new String[][]{{"'ubuntu'", "ubuntu"}, {"'OSX'", "macos"}, {"'BeOS'", "none"}, {"null", "none"}}) {
            assertEquals(OsModelType.valueOf(os[1]),
                    merge("{'id':7,'address':'x','os_name':" + os[0] + "}").getOsModelType());
        }

        SshRemoteConfigDBModel config = new SshRemoteConfigDBModel(22, "u", null, null, null);
        config.setIdOnServer(20L);
        App.getInstance().getSshConfigDBAdapter().add(config);
        GroupDBModel group = new GroupDBModel("g", null);
        group.setIdOnServer(30L);
        App.getInstance().getGroupDBAdapter().add(group);

        HostDBModel known = merge("{'id':8,'address':'x','ssh_config':{'id':20},'group':{'id':30}}");
        assertEquals(List.of(config.getIdInDatabase(), group.getIdInDatabase()), List.of(known.getSshConfigId(), known.getGroupId()));
        // The record reuses server id 8, so the row that had resolved references is edited.
        // Unknown server ids clear those references to null rather than keeping the old ones.
        HostDBModel unknown = merge("{'id':8,'address':'x','ssh_config':{'id':99},'telnet_config':{'id':98},'group':{'id':97}}");
        assertEquals(Arrays.asList(null, null, null),
                Arrays.asList(unknown.getSshConfigId(), unknown.getTelnetConfigId(), unknown.getGroupId()));
    }
}
