/*
 * Backs a sectioned host list. loadItems gathers the groups and hosts under one parent group,
 * adjusts them for the list mode, moves groups first and copies the result into allItems.
 * applyFilter rebuilds the shown list from that copy, and notifyDataSetChanged re-sorts what is
 * shown by the sort type stored in preferences. getView binds each row through a reused view
 * holder and marks hosts that have active sessions with a count and a connection menu. Section
 * headers follow each item's kind.
 */
package com.server.auditor.ssh.client.ui.hostlist.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.OsType;
import com.server.auditor.ssh.client.local.LocalConnections;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.viewholders.HostItemViewHolder;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ui.hostlist.base.SectionHeaderFactory;
import com.server.auditor.ssh.client.ui.hostlist.base.SectionedListAdapter;
import com.server.auditor.ssh.client.utils.analytics.events.AnalyticsEvents;
import com.server.auditor.ssh.client.utils.highlight.HostHighlighter;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SortedHostsAdapter extends SectionedListAdapter {

    /**
     * Items the list shows, in display order; getCount, getItem, getView and the section headers
     * all read this list.
     */
    private final List<Object> visibleItems = new ArrayList<>();
    /**
     * Unfiltered copy taken at the end of each load; applyFilter always starts from it, so an
     * empty filter restores the full set.
     */
    private final List<Object> allItems = new ArrayList<>();

    /**
     * Used by countNestedHosts to query host counts and child groups level by level.
     */
    private final GroupDBAdapter groupDbAdapter = App.getInstance().getGroupDBAdapter();
    private final HostsDBAdapter hostsDbAdapter = App.getInstance().getHostsDBAdapter();

    /**
     * context is the superclass field; field initialisers run after super(context), so it is
     * already set here.
     */
    private String unknownSectionTitle = context.getString(R.string.unknown_section_header);
    private String hostsSectionTitle = context.getString(R.string.hosts_section_header);
    private String groupSectionTitle = context.getString(R.string.group_section_header);

    /**
     * Set by setMode; loadItems reads it when adjusting the item set and updateHostRow reads it
     * when showing counts, so it must be set before loadItems.
     */
    private ListMode mode = ListMode.Common;
    private HostHighlighter highlighter;
    /**
     * Parent group of the last load, null for the top level.
     */
    private Long groupId;

    public enum ListMode {
        Common,
        SFTP,
        PortForwarding,
        ExportSshKey,
        Terminal
    }

    /**
     * Popup for a host row's connection count: a Connect entry, one entry per active connection of
     * that host, then a close entry when there is at least one. Menu ids carry the action: -1
     * connects anew, -2 closes, and any other id is a connection id to reopen.
     */
    private class ConnectionMenuListener implements View.OnClickListener {
        private final HostItemViewHolder hostHolder;

        public ConnectionMenuListener(HostItemViewHolder hostHolder) {
            this.hostHolder = hostHolder;
        }

        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenu().add(0, -1, 0, context.getString(R.string.connect));
            // size starts at 1 and grows with each matching connection, so it ends one above the
            // number of matches; 1 means none matched.
            int size = 1;
            for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()) {
                // A connection is listed only when its host id equals this row's host id and the
                // row's host address is not null.
                if (hostHolder.host.getHost() != null && connection.getHostId() != null &&
                        connection.getHostId().equals(hostHolder.host.getId())) {
                    String title = connection.getAlias();
                    // Without an alias, ssh uses "user@host" when the URI has user info and
                    // otherwise the host; telnet uses the host; other types keep the empty alias.
                    if (TextUtils.isEmpty(title)) {
                        switch (connection.getType()) {
                            case ssh:
                                if (connection.getUri() == null || TextUtils.isEmpty(connection.getUri().getUserInfo())) {
                                    title = connection.getHost();
                                } else {
                                    title = String.format("%s@%s", connection.getUri().getUserInfo(), connection.getHost());
                                }
                                break;
                            case telnet:
                                title = connection.getHost();
                                break;
                            default:
                                break;
                        }
                    }
                    // From the second match on, its position is appended: the first shows "srv",
                    // the second "srv  (2)".
                    if (size > 1) {
                        title = String.format("%s  (%d)", title, size);
                    } else {
                        title = String.format("%s", title);
                    }
                    // The connection id, cast to int, becomes the menu id that onMenuItemClick
                    // passes back to openExistingSession.
                    popupMenu.getMenu().add(0, (int) connection.getId(), 0, title);
                    size++;
                }
            }
            // With one match size is 2 and the singular close label is used; with more matches the
            // close-all label is used.
            if (size != 1) {
                popupMenu.getMenu().add(
                        0, -2, 0, context.getString(
                                size == 2 ? R.string.close_connection : R.string.close_all_connection
                        )
                );
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == -2) {
                        AnalyticsEvents.trackCloseConnections();
                        SessionManager.getInstance().closeTerminalSession(hostHolder.host);
                    } else if (id == -1) {
                        SshConnector.connect(context, hostHolder.host);
                    } else {
                        SshConnector.openExistingSession(context, hostHolder.host, menuItem.getItemId());
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public static final SortType defaultSortType = SortType.ByName;
    /**
     * One comparator per sort type, filled once in the static block; getHostComparator and
     * getGroupComparator look up the current type here.
     */
    private static final Map<SortType, Comparator<Host>> hostComparators;
    private static final Map<SortType, Comparator<GroupDBModel>> groupComparators;

    static {
        hostComparators = new HashMap<>();
        groupComparators = new HashMap<>();

        hostComparators.put(SortType.ByName, new HostAliasComparator());
        hostComparators.put(SortType.ByDate, new HostInteractionDateComparator());
        groupComparators.put(SortType.ByName, new GroupNameComparator());
        groupComparators.put(SortType.ByDate, new GroupDateComparator());
    }

    public SortedHostsAdapter(Context context) {
        super(context);
        highlighter = new HostHighlighter(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the order as sorted groups, other items such as the local entry, then sorted
        // hosts. allItems is not touched.
        List<GroupDBModel> groups = new ArrayList<>();
        List<Host> hosts = new ArrayList<>();
        List<Object> others = new ArrayList<>();

        // Splits the shown items by kind; anything that is neither a Host nor a group keeps its
        // relative order in others.
        for (Object o : visibleItems) {
            if (o instanceof Host) {
                hosts.add((Host) o);
            } else if (o instanceof GroupDBModel) {
                groups.add((GroupDBModel) o);
            } else {
                others.add(o);
            }
        }

        // The sort type is read from preferences on every call, so a changed setting applies at
        // the next refresh.
        Collections.sort(groups, getGroupComparator());
        sortHosts(hosts);

        visibleItems.clear();

        visibleItems.addAll(groups);
        visibleItems.addAll(others);
        visibleItems.addAll(hosts);
        // Cleared before the superclass notifies, so redrawn rows build their highlights afresh.
        highlighter.clearCache();
        super.notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists for the given parent group from the given hosts and all non-deleted
     * groups, then applies mode changes. It ends in sortItemsGroupsFirst, which only moves groups
     * ahead and refreshes allItems and the nested counts; the comparator-based sort happens in
     * notifyDataSetChanged.
     */
    public void loadItems(List<Host> hosts, Long groupId) {
        this.groupId = groupId;
        visibleItems.clear();

        // takeGroups is true so that the direct child groups of groupId are listed as rows.
        collectItems(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted(), groupId, hosts, true);

        switch (mode) {
            case SFTP:
                // The local entry is offered first when the list has none.
                boolean hasLocalHost = false;
                for (Object o : visibleItems) {
                    if (o instanceof Connection) {
                        Connection c = (Connection) o;
                        if (c.getType() == ConnectionType.local) {
                            hasLocalHost = true;
                            break;
                        }
                    }
                }

                if (!hasLocalHost) {
                    // Inserted at index 0, but sortItemsGroupsFirst then moves any groups ahead of
                    // it.
                    visibleItems.add(0, LocalConnections.LOCAL);
                }
                break;
            case PortForwarding:
            case ExportSshKey:
                // An iterator allows removal during the walk; only Connection items whose host
                // type is not remote are dropped, and groups stay.
                Iterator<Object> it = visibleItems.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof Connection) {
                        Connection c = (Connection) o;
                        if (c.getHostType() != ConnectionHostType.remote) {
                            it.remove();
                        }
                    }
                }
                break;
            default:
                break;
        }
        sortItemsGroupsFirst();
    }

    private void sortItemsGroupsFirst() {
        // Moves groups ahead of all other items. The sort is stable and groups compare equal to
        // each other, as non-groups do, so both keep their collected order.
        Collections.sort(
                visibleItems,
                new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        if (lhs instanceof GroupDBModel) {
                            return rhs instanceof GroupDBModel ? 0 : -1;
                        }
                        if (rhs instanceof GroupDBModel) {
                            return 1;
                        }
                        return 0;
                    }
                }
        );
        // allItems is refreshed only here, so it already holds the mode changes and group-first
        // order that applyFilter copies from.
        allItems.clear();
        allItems.addAll(visibleItems);
        updateNestedHostCounts();
    }

    /**
     * Affects the next loadItems and rows bound afterwards.
     */
    public void setMode(ListMode mode) {
        this.mode = mode;
    }

    @NonNull
    protected Comparator<Host> getHostComparator() {
        return hostComparators.get(getSortType());
    }

    @NonNull
    protected Comparator<GroupDBModel> getGroupComparator() {
        return groupComparators.get(getSortType());
    }

    @NonNull
    protected SortType getSortType() {
        // Enum valueOf throws IllegalArgumentException when the stored name matches no SortType
        // constant.
        String sortTypeName = App.getInstance().getPreferences().getString("hosts_sort_type", defaultSortType.name());

        return SortType.valueOf(sortTypeName);
    }

    @SuppressWarnings("unchecked")
    private void sortHosts(List<Host> items) {
        // The map holds raw comparators under a Comparator<Host> type, hence the suppressed
        // unchecked warning.
        Collections.sort(items, getHostComparator());
    }


    // Groups of nested levels are walked only to reach their hosts; only the first level adds groups.
    private void collectItems(List<GroupDBModel> allGroups, Long parentId, List<Host> allHosts, boolean takeGroups) {
        // With a null parentId only top-level groups are added, and every given host is added
        // whatever its group. Otherwise each direct child group is added when takeGroups is set,
        // then recursed into with takeGroups false. Example: loading group 5, with child group 7
        // and grandchild 9, adds group 7, then the hosts of 9, the hosts of 7 and the hosts of 5.
        for (GroupDBModel item : allGroups) {
            if (parentId == null) {
                if (item.getParentGroupId() == null) {
                    visibleItems.add(item);
                }
            } else if (parentId.equals(item.getParentGroupId())) {
                if (takeGroups) {
                    visibleItems.add(item);
                }
                collectItems(allGroups, item.getIdInDatabase(), allHosts, false);
            }
        }

        if (parentId == null) {
            visibleItems.addAll(allHosts);
        } else {
            for (Host host : allHosts) {
                GroupDBModel parentGroup = host.getGroup();
                // Hosts with no group are skipped in this branch.
                if (parentGroup != null && parentId.equals(parentGroup.getIdInDatabase())) {
                    visibleItems.add(host);
                }
            }
        }
    }

    /**
     * Stores on each shown group the number of non-deleted hosts in it and in all its descendants,
     * querying the database at every level.
     */
    private void updateNestedHostCounts() {
        for (Object item : visibleItems) {
            if (item instanceof GroupDBModel) {
                GroupDBModel groupModel = (GroupDBModel) item;
                groupModel.setCountAllNestedHosts(countNestedHosts(groupModel));
            }
        }
    }

    private int countNestedHosts(GroupDBModel group) {
        // Direct hosts of this group plus, recursively, those of each child group; a group with 2
        // hosts and children holding 3 and 1 gets 6.
        int counter = hostsDbAdapter.getItemsCountWhichNotDeleted(group.getIdInDatabase());
        List<GroupDBModel> nestedGroups = groupDbAdapter.getItemsListByGroupId(group.getIdInDatabase());
        for (GroupDBModel e : nestedGroups) {
            counter += countNestedHosts(e);
        }
        return counter;
    }

    /**
     * Binds icon, label and session state for one row. The label shows the given text, or "active"
     * once any connection of the row's host is found. The count view shows how many such
     * connections exist, except in SFTP mode, and a disconnect button appears for a session that
     * is missing or not connected.
     */
    private void updateHostRow(HostItemViewHolder tagObj, SpannableStringBuilder alias) {
        int found = 0;
        tagObj.icon.setImageResource(tagObj.osType.getIconResId());
        // With empty text the typeface is left as the reused view had it.
        if (!TextUtils.isEmpty(alias)) {
            tagObj.label.setEllipsize(TextUtils.TruncateAt.END);
            if (tagObj.italic) {
                tagObj.label.setTypeface(null, Typeface.ITALIC);
            } else {
                tagObj.label.setTypeface(null, Typeface.NORMAL);
            }
        }
        // Hidden first because the holder is reused across rows; only a missing or disconnected
        // session shows it again below.
        tagObj.disconnectButton.setVisibility(View.GONE);
        tagObj.label.setText(alias);
        for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()) {
            // Group rows have a null host, so they never match and keep their count text.
            if (tagObj.host != null && connection.getHostId() != null &&
                    connection.getHostId().equals(tagObj.host.getId())) {
                // Only the first match switches the icon, label and active flag; later matches
                // only add to found.
                if (found == 0) {
                    tagObj.icon.setImageResource(tagObj.osType.getActiveIconResId());
                    tagObj.label.setText(R.string.active);
                    tagObj.label.setTypeface(null, Typeface.NORMAL);
                    tagObj.active = true;
                }
                found++;
                // Each such connection sets the listener again, so with several the last one's
                // listener remains.
                if (SessionManager.getInstance().getTerminalSession((int) connection.getId()) == null ||
                        !SessionManager.getInstance().getTerminalSession((int) connection.getId()).isConnected()) {
                    tagObj.disconnectButton.setVisibility(View.VISIBLE);
                    tagObj.disconnectButton.setOnClickListener(createDisconnectListener(connection.getId()));
                }
            }
        }
        // Example: two matching connections outside SFTP mode show "2", and tapping it opens the
        // connection menu.
        if (found == 0 || mode == ListMode.SFTP) {
            tagObj.countView.setVisibility(View.INVISIBLE);
        } else {
            tagObj.countView.setText(String.valueOf(found));
            tagObj.countView.setVisibility(View.VISIBLE);
            tagObj.countView.setOnClickListener(new ConnectionMenuListener(tagObj));
        }
    }

    private View.OnClickListener createDisconnectListener(final long connectionId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is fetched before closing so that its state listener can be cleared
                // afterwards.
                final TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connectionId);
                SessionManager.getInstance().closeTerminalSessionById((int) connectionId, true);
                if (session != null) {
                    session.setConnectionStateListener(null);
                }
            }
        };
    }


    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    /**
     * Words from the last applyFilter, used by getView to highlight matches; null until a filter
     * is applied.
     */
    private String[] filterWords;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a tag is replaced too, because binding reads the
        // HostItemViewHolder from the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createItemView(inflater, parent);
        }
        Object item = visibleItems.get(position);
        HostItemViewHolder tag = (HostItemViewHolder) convertView.getTag();
        // Any Connection is bound as a host row; every other item is cast to GroupDBModel.
        if (item instanceof Connection) {
            Connection host = (Connection) item;
            tag.id = host.getId();
            String text = host.getAlias();
            if (!TextUtils.isEmpty(text)) {
                tag.aliasView.setText(text);
            } else {
                tag.aliasView.setText(host.getHeaderText());
            }

            // These holder fields must be set before updateHostRow, which reads italic, osType and
            // host.
            tag.italic = true;
            tag.osType = OsType.fromModelType(host.getOsModelType());
            tag.host = host;

            // The highlighted text is built from the host and the current filter words and passed
            // in as the label.
            SpannableStringBuilder sb = highlighter.highlight(host, filterWords);
            updateHostRow(tag, sb);
        } else {
            GroupDBModel group = (GroupDBModel) item;
            int nestedHostCount = group.getCountAllNestedHosts();
            Resources resources = context.getResources();
            // hosts_plurals is a MessageFormat pattern that receives the nested count set by
            // updateNestedHostCounts during loadItems.
            String countText = MessageFormat.format(resources.getString(R.string.hosts_plurals), nestedHostCount);
            tag.id = group.getIdInDatabase();
            String groupTitle = group.getTitle();
            tag.aliasView.setText(groupTitle);
            tag.italic = false;
            tag.osType = OsType.GROUP;
            tag.countView.setVisibility(View.INVISIBLE);
            // A null host keeps updateHostRow from matching any connection, so the group row keeps
            // its count text.
            tag.host = null;

            updateHostRow(tag, new SpannableStringBuilder(countText));
        }

        return convertView;
    }

    @Override
    protected Collection getExtraItems(String constraint) {
        // No extra items are offered for any constraint.
        return new ArrayList();
    }

    @Override
    protected void applyFilter(@NonNull String[] filterWords) {
        // Rebuilds visibleItems from allItems. A connection must contain every word, in its
        // highlighted text, its host or its alias (case-sensitive). A group matches when its title
        // starts with any word. Items already added are skipped.
        visibleItems.clear();
        this.filterWords = filterWords;
        if (filterWords == null || filterWords.length == 0) {
            visibleItems.addAll(allItems);
        } else {
            for (Object item : allItems) {
                if (item instanceof Connection) {
                    Connection host = (Connection) item;
                    String alias = highlighter.highlight(host, filterWords).toString();
                    boolean match = true;
                    for (String filter : filterWords) {
                        // Example: words "web" and "prod" keep a host aliased "web-prod" but drop
                        // one aliased "web-dev".
                        if (!(alias.contains(filter) || (host.getHost() != null && host.getHost().contains(filter)) ||
                                (host.getAlias() != null && host.getAlias().contains(filter)))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        if (!visibleItems.contains(host)) {
                            visibleItems.add(host);
                        }
                    }
                } else {
                    GroupDBModel group = (GroupDBModel) item;
                    for (String filter : filterWords) {
                        // The title is lower-cased in the default locale, while the word is
                        // compared as given.
                        if (group.getTitle().toLowerCase(Locale.getDefault()).startsWith(filter)) {
                            if (!visibleItems.contains(group)) {
                                visibleItems.add(group);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionHeaderFactory.HeaderViewHolder holder;
        // Inflates once and caches the title view in the tag; reused views take the holder back
        // from it.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.header, parent, false
            );
            holder = new SectionHeaderFactory.HeaderViewHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (SectionHeaderFactory.HeaderViewHolder) convertView.getTag();
        }

        CharSequence headerText = getSectionTitle(position);
        holder.title.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are the hash of the section title, so neighbouring items of the same kind
        // share one header.
        return getSectionTitle(position).hashCode();
    }

    private CharSequence getSectionTitle(int position) {
        Object item = getItem(position);
        String text = unknownSectionTitle;
        // Only Host items get the hosts title; any other Connection falls under the unknown title.
        if (item instanceof Host) {
            text = hostsSectionTitle;
        } else if (item instanceof GroupDBModel) {
            text = groupSectionTitle;
        }
        return text;
    }

    /**
     * Parent group passed to the last loadItems, null for the top level.
     */
    public Long getGroupId() {
        return groupId;
    }
}
