/*
 * Supplies the fixed four-entry popup menu for a terminal tab: clone, choose color scheme, change
 * title and close, in that order. Each row is a platform dropdown text view colored for the light
 * or dark theme. A click on a row reports only its position to the listener, so the caller must
 * map positions 0 to 3 to those actions.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.ArrayList;
import java.util.List;

public class TabMenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Theme name; only the exact value "Material Light" selects light colors, and anything else
     * gets dark ones.
     */
    private String theme;
    private OnMenuItemClickListener listener;

    private List<String> items;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    public TabMenuAdapter(Context context, String theme, OnMenuItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.theme = theme;
        this.listener = listener;
        this.items = new ArrayList<>();

        // items
        // 0    clone
        // 1    choose color scheme
        // 2    change page title
        // 3    close
        items.add(context.getString(R.string.clone_tab));
        items.add(context.getString(R.string.chooseColorScheme));
        items.add(context.getString(R.string.change_page_title_menu_item));
        items.add(context.getString(R.string.close));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, which stay stable because the item list is never
        // changed after construction.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the theme is applied only when a new row is inflated,
        // so each row keeps the colors from its first inflation.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            applyTheme(textView);
        }
        // The listener is rebound on every call because a recycled view may now stand for a
        // different position.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(position);
            }
        });
        textView.setText(items.get(position));
        return textView;
    }

    private void applyTheme(TextView textView) {
        // The light theme changes only the background and keeps the layout's text color, while the
        // dark theme also sets light text for contrast.
        if (theme.equals("Material Light")) {
            textView.setBackgroundColor(ContextCompat.getColor(
                    context,
                    R.color.additional_keyboard_background_color_light));
        } else {
            textView.setBackgroundColor(ContextCompat.getColor(
                    context,
                    R.color.additional_keyboard_background_color_dark));
            textView.setTextColor(ContextCompat.getColor(
                    context,
                    R.color.additional_keyboard_background_color_light));
        }
    }
}
