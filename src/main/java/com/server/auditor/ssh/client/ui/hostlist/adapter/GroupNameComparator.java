/*
 * Orders groups alphabetically by title without regard to case.
 */
package com.server.auditor.ssh.client.ui.hostlist.adapter;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class GroupNameComparator implements Comparator<GroupDBModel> {

    /**
     * By title, ignoring case; a null title sorts as empty.
     */
    @Override
    public int compare(GroupDBModel group, GroupDBModel anotherGroup) {
        // Null titles become empty, so they sort before any non-empty title; two such groups
        // compare 0, leaving their order to the sort.
        String title = group.getTitle() != null ? group.getTitle() : "";
        String anotherTitle = anotherGroup.getTitle() != null ? anotherGroup.getTitle() : "";
        return title.compareToIgnoreCase(anotherTitle);
    }
}
