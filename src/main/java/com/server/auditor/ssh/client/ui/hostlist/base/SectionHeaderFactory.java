/*
 * Defines the view holder cached on a section header row.
 */
package com.server.auditor.ssh.client.ui.hostlist.base;

import android.widget.TextView;

/**
 * Holds the views of a section header row.
 */
public class SectionHeaderFactory {
    public static class HeaderViewHolder {
        public TextView title;
    }
}
