/*
 * Orders hosts so that the latest interaction date comes first, comparing the date strings in
 * reverse. Hosts without a date go last. Ties fall back to ascending host id, and that includes
 * two hosts that both lack a date.
 */
package com.server.auditor.ssh.client.ui.hostlist.adapter;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostInteractionDateComparator implements Comparator {

    @Override
    public int compare(Object host, Object anotherHost) {
        return compareByInteractionDate((Host) host, (Host) anotherHost);
    }

    public int compareByInteractionDate(Host host, Host anotherHost) {
        boolean hostInteractionDateIsEmpty = TextUtils.isEmpty(host.getInteractionDate());
        boolean anotherHostInteractionDateIsEmpty = TextUtils.isEmpty(anotherHost.getInteractionDate());
        if (hostInteractionDateIsEmpty && anotherHostInteractionDateIsEmpty) {
            return Long.valueOf(host.getId()).compareTo(anotherHost.getId());
        } else if (hostInteractionDateIsEmpty || anotherHostInteractionDateIsEmpty) {
            return hostInteractionDateIsEmpty ? 1 : -1;
        }
        if (anotherHost.getInteractionDate().equals(host.getInteractionDate())){
            return Long.valueOf(host.getId()).compareTo(anotherHost.getId());
        }
        // The arguments are swapped, so the larger date string sorts first; the dates are compared
        // as strings, by lexical order.
        return anotherHost.getInteractionDate().compareTo(host.getInteractionDate());
    }
}
