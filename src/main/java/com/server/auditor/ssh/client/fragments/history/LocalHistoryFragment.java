/*
 * A details screen for local-session history entries. It reuses HistoryDetailsFragment's
 * arguments, menu and reconnect flow but binds its own set of rows. The address row is relabelled
 * and shows the local path, while the user, password, port, status and error rows are hidden.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

public class LocalHistoryFragment extends HistoryDetailsFragment {
    public static Fragment newLocalInstance(UsedHost host, final ResultReceiver receiver) {
        return attachArguments(new LocalHistoryFragment(), host, receiver);
    }

    @Override
    protected void bindViews(View view, Connection usedHost) {
        setTitleText((TextView) view.findViewById(R.id.connection_alias));
        TextView addressView = (TextView) view.findViewById(R.id.host_address);
        TextView dateView = (TextView) view.findViewById(R.id.relative_connection_date);
        TextView timeView = (TextView) view.findViewById(R.id.connection_time);
        setErrorsLayout(view.findViewById(R.id.connection_errors_layout));
        // Hidden on every bind; the error text itself is never set in this override.
        getErrorsLayout().setVisibility(View.GONE);

        // Rows that only apply to remote connections are hidden each time the view is bound,
        // including rebinds after a reconnect.
        view.findViewById(R.id.username_layout).setVisibility(View.GONE);
        view.findViewById(R.id.password_layout).setVisibility(View.GONE);
        view.findViewById(R.id.port_layout).setVisibility(View.GONE);
        view.findViewById(R.id.status_layout).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.address_title)).setText(R.string.local_path_title);

        Bundle bundle = HistoryUtils.buildHistoryBundle(getActivity(), usedHost);

        if (getTitleText() != null) {
            getTitleText().setText(bundle.getCharSequence("history_item_title", ""));
        }

        if (addressView != null) {
            LocalProperties localProperties = usedHost.getLocalProperties();
            // Without local properties the address keeps its previous text.
            if (localProperties != null) {
                addressView.setText(localProperties.getLocalPath());
            }
        }

        if (dateView != null) {
            dateView.setText(bundle.getString("relative_date", ""));
        }
        if (timeView != null) {
            timeView.setText(bundle.getString("history_time", ""));
        }

        // Runs last, showing the type text or hiding the protocol row exactly as in the base
        // class.
        bindProtocolType(usedHost, view);
    }
}
