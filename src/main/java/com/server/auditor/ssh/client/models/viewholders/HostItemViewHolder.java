/*
 * Holds one host list row's child views plus the data bound to them. That data is the row id, the
 * italic and active flags, the row's connection, and the OsType whose getIconResId and
 * getActiveIconResId supply its icons.
 */
package com.server.auditor.ssh.client.models.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.icons.OsType;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Views and state of one host list row (a host, a group or the local entry); kept as the row's
 * tag.
 */
public class HostItemViewHolder {
    public long id;
    public TextView aliasView;
    public TextView label;
    public ImageView icon;
    public TextView countView;
    public View disconnectButton;
    public boolean italic;
    public OsType osType;
    /** The row's connection; null for group rows. */
    public Connection host;
    public boolean active;
}
