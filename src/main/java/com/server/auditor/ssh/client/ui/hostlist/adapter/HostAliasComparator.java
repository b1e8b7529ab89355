/*
 * Orders hosts by display name, ignoring case: each side uses its alias, or its host address when
 * the alias is null or empty. The raw compare casts both arguments to Host.
 */
package com.server.auditor.ssh.client.ui.hostlist.adapter;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostAliasComparator implements Comparator {

    @Override
    public int compare(Object host, Object anotherHost) {
        return compareByAlias((Host) host, (Host) anotherHost);
    }

    public int compareByAlias(Host host, Host anotherHost) {
        String hostAlias = host.getAlias();
        String anotherHostAlias = anotherHost.getAlias();

        // Example: alias "db" against a host with no alias and address "Api" compares "db" with
        // "Api", so the second host sorts first.
        if (TextUtils.isEmpty(hostAlias)) {
            hostAlias = host.getHost();
        }

        if (TextUtils.isEmpty(anotherHostAlias)) {
            anotherHostAlias = anotherHost.getHost();
        }

        return hostAlias.compareToIgnoreCase(anotherHostAlias);
    }
}
