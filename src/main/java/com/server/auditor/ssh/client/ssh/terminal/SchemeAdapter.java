/*
 * Lists ColorSchemes.SCHEME_NAMES by position, each cell a TextView that shows the scheme's name
 * in its foreground colour on its background colour. The selected position gets 8-pixel padding, a
 * yellow text shadow and the selected state. setSelectedPosition only stores the index, so the
 * adapter must be notified before the cells redraw.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.colorscheme.ColorSchemes;

/**
 * The colour schemes as cells drawn in their own colours; the selected one is framed.
 */
public class SchemeAdapter extends BaseAdapter {
    private final Context context;
    private int selectedPosition;

    public SchemeAdapter(Context context, int selectedPosition) {
        this.context = context;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return ColorSchemes.SCHEME_NAMES.size();
    }

    @Override
    public Object getItem(int position) {
        return ColorSchemes.SCHEME_NAMES.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, so every property below is set on each call.
        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
        ColorScheme scheme = ColorSchemes.getScheme(ColorSchemes.SCHEME_NAMES.get(position));
        view.setText(scheme.getName());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(120);
        view.setTextColor(scheme.getForeground());
        view.setBackgroundColor(scheme.getBackground());
        // With selectedPosition 2, cell 2 gets 8 px padding on every side and cells 0, 1 and 3 get
        // 0.
        int frame = position == selectedPosition ? 8 : 0;
        view.setPadding(frame, frame, frame, frame);
        view.setSelected(position == selectedPosition);
        if (position == selectedPosition) {
            view.setShadowLayer(6, 0, 0, Color.YELLOW);
        } else {
            // A zero radius removes any shadow left over from when this recycled view was
            // selected.
            view.setShadowLayer(0, 0, 0, 0);
        }
        return view;
    }
}
