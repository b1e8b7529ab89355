/*
 * Compares groups by the text of their update times alone, never parsing them, so the result
 * depends on every group storing times in one form.
 */
package com.server.auditor.ssh.client.ui.hostlist.adapter;

import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class GroupDateComparator implements Comparator<GroupDBModel> {

    /**
     * Groups with an update time sort first, newest first. Groups without one go last. Ties, empty
     * or equal, are broken by ascending id.
     */
    @Override
    public int compare(GroupDBModel group, GroupDBModel anotherGroup) {
        String date = group.getUpdatedAtTime();
        String anotherDate = anotherGroup.getUpdatedAtTime();
        boolean dateIsEmpty = TextUtils.isEmpty(date);
        boolean anotherDateIsEmpty = TextUtils.isEmpty(anotherDate);
        // The !dateIsEmpty guard keeps equals from being called on a null date; both-empty and
        // equal-date pairs share the id tie-break, so distinct groups compare 0 only on equal ids.
        if ((dateIsEmpty && anotherDateIsEmpty) || (!dateIsEmpty && date.equals(anotherDate))) {
            return Long.valueOf(group.getIdInDatabase()).compareTo(anotherGroup.getIdInDatabase());
        } else if (dateIsEmpty || anotherDateIsEmpty) {
            // Reached with exactly one side empty: 1 pushes an undated first group after the
            // other, and -1 keeps a dated first group ahead.
            return dateIsEmpty ? 1 : -1;
        }
        // Reversed for newest first; the strings sort lexically in time order.
        return anotherDate.compareTo(date);
    }
}
