/*
 * Subclasses supply the items, per-item header ids and header views, and filter() feeds them
 * whitespace-split words before notifying observers. The nested SectionedAdapter listens to those
 * notifications, rebuilds a row map interleaving header rows with item rows, and sends each view
 * request to getHeaderView or this adapter's getView. Headers depend on adjacency, so items of one
 * section must sit next to each other.
 */
package com.server.auditor.ssh.client.ui.hostlist.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.viewholders.HostItemViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A filterable list adapter whose items fall into sections: adjacent items with equal
 * getHeaderId share one header. getSectionedAdapter() gives a plain ListView the rows with the
 * headers in place.
 */
public abstract class SectionedListAdapter extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * Created lazily by getSectionedAdapter and then reused, so only one observer is ever
     * registered on this adapter.
     */
    private SectionedAdapter sectionedAdapter;

    public SectionedListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Inflates a host row and tags it with its HostItemViewHolder.
     */
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot false lets the parent supply layout params while leaving attachment to the
        // list itself.
        View view = inflater.inflate(R.layout.host_item, parent, false);
        HostItemViewHolder holder = new HostItemViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.aliasView = (TextView) view.findViewById(R.id.alias);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.countView = (TextView) view.findViewById(R.id.count);
        holder.disconnectButton = view.findViewById(R.id.disconnect);
        view.setTag(holder);
        return view;
    }

    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Only equality between neighbours matters: a header appears wherever this value differs from
     * the previous item's.
     */
    public abstract long getHeaderId(int position);

    protected abstract Collection getExtraItems(String constraint);

    /**
     * Never receives null; an empty array means no filter.
     */
    protected abstract void applyFilter(@NonNull String[] filterWords);

    /**
     * Splits the text on whitespace and filters by the words; empty or null text shows all.
     */
    public void filter(String text) {
        String trimmed = text == null ? "" : text.trim();
        // Splitting an empty string would yield one empty word, so that case passes a zero-length
        // array; "  web  db " becomes ["web", "db"].
        applyFilter(trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+"));
        // This notification also makes the sectioned adapter rebuild its rows.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This adapter's items with a header row before each section, for a plain ListView. It
     * follows this adapter's data changes.
     */
    public ListAdapter getSectionedAdapter() {
        if (sectionedAdapter == null) {
            sectionedAdapter = new SectionedAdapter();
        }
        return sectionedAdapter;
    }

    /**
     * The item at a row of getSectionedAdapter(), or null for a header row.
     */
    public Object getSectionedItem(int position) {
        // position counts header rows too, so it is a row of the sectioned list, not an item
        // position.
        return getSectionedAdapter().getItem(position);
    }

    /**
     * Each row is an item position, or -1 - position for the header before that item.
     */
    private class SectionedAdapter extends BaseAdapter {
        /**
         * Negative entries stand for headers; -1 - i rather than -i keeps the header before item 0
         * distinct from item 0 itself.
         */
        private final List<Integer> rows = new ArrayList<>();

        SectionedAdapter() {
            buildRows();
            // Rows are rebuilt on every change of the outer adapter before this adapter notifies
            // its own observers, so the list always reads the new rows.
            SectionedListAdapter.this.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    buildRows();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    buildRows();
                    notifyDataSetInvalidated();
                }
            });
        }

        private void buildRows() {
            rows.clear();
            for (int i = 0; i < SectionedListAdapter.this.getCount(); i++) {
                // Header ids [5, 5, 7] give rows [-1, 0, 1, -3, 2]; an empty outer adapter gives
                // no rows at all.
                if (i == 0 || getHeaderId(i) != getHeaderId(i - 1)) {
                    rows.add(-1 - i);
                }
                rows.add(i);
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            int row = rows.get(position);
            // Header rows have no item, so callers of getSectionedItem see null for them.
            return row < 0 ? null : SectionedListAdapter.this.getItem(row);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for headers and 1 for items keeps recycled header views from being handed to
            // item rows and the reverse.
            return rows.get(position) < 0 ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return rows.get(position) >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = rows.get(position);
            if (row < 0) {
                // Decodes the header row back to the index of the first item in its section.
                return getHeaderView(-1 - row, convertView, parent);
            }
            return SectionedListAdapter.this.getView(row, convertView, parent);
        }
    }
}
