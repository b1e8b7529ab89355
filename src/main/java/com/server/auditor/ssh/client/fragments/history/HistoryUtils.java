/*
 * Two helpers for the history screens. The first is a confirmation dialog that deletes a history
 * entry together with the run of equal-URI rows around it, walking the rows exactly as
 * HistoryListener.removeHistoryEntry does. The second builds a bundle of display strings from a
 * Connection, under the keys relative_date, history_time and history_item_title that both details
 * fragments read in bindViews.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmationDialogBuilder;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.Date;
import java.util.List;

public class HistoryUtils {
    /**
     * Both buttons share one listener: only the positive button deletes, and either one closes the
     * dialog.
     */
    public static void showDeleteDialog(final Fragment fragment, final UsedHost usedHost, final String title) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getContext());

        final ConfirmationDialogBuilder builder = new ConfirmationDialogBuilder(alertDialog);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // The details screen is popped through the fragment passed in before the rows
                    // are deleted.
                    fragment.getFragmentManager().popBackStack();

                    LastConnectionDBAdapter connectionDBAdapter = App.getInstance().getLastConnectionDBAdapter();
                    LastConnectionDbModel connectionModel = connectionDBAdapter.getItemByLocalId(usedHost.getId());
                    List<LastConnectionDbModel> connectionModels = connectionDBAdapter.getItemsListBefore(connectionModel.getCreatedAt());
                    // Rows of the same second may come first; the run starts at the selected row.
                    while (!connectionModels.isEmpty() && connectionModels.get(0).getId() != connectionModel.getId()) {
                        connectionModels.remove(0);
                    }

                    //Remove equal connections
                    for (LastConnectionDbModel model : connectionModels) {
                        // Deletion stops at the first row whose connection URI differs, so
                        // matching rows after it are kept.
                        if (connectionModel.equalConnectionUri(model)) {
                            connectionDBAdapter.removeItemByLocalId(model.getId());
                        } else {
                            break;
                        }
                    }
                }

                dialog.cancel();
                dialog.dismiss();
            }
        };

        builder.setMessage(title).
                setPositiveButton(R.string.ok, clickListener).
                setNegativeButton(R.string.cancel, clickListener).
                create().
                show();
    }

    public static Bundle buildHistoryBundle(Context context, Connection usedHost) {
        Bundle bundle = new Bundle();
        // Parses createdAt once, and both the relative span and the clock time come from that same
        // instant.
        Date date = DateFormatter.parseDate(usedHost.getCreatedAt());
        String relativeDate = DateFormatter.getRelativeTimeSpan(date.getTime()).toString();
        bundle.putString("relative_date", relativeDate);
        String time = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        bundle.putString("history_time", time);

        String alias = usedHost.getAlias();
        String title;
        // A null or empty alias falls back to the host address for the title.
        if (TextUtils.isEmpty(alias)) {
            title = usedHost.getHost();
        } else {
            title = alias;
        }

        // The format string receives the title, the time and the relative date, in that order.
        bundle.putCharSequence("history_item_title",
                String.format(context.getString(R.string.history_item_title_related), title, time, relativeDate));

        return bundle;
    }
}
