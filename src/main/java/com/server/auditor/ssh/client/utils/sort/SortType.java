/*
 * Names the two orders the host list can be sorted in.
 */
package com.server.auditor.ssh.client.utils.sort;

/**
 * How the host list is sorted; its name is kept in the "hosts_sort_type" preference.
 */
public enum SortType {
    ByName,
    ByDate
}
