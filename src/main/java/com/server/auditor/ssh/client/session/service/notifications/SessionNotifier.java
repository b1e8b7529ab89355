/*
 * Keeps one ongoing notification with one line per session id. addConnection stores a title and
 * reposts, while removeConnection only drops the line, so a later update call is what refreshes
 * the notification or cancels it. All three methods are synchronized on the notifier, so the map
 * and the posted notification are changed by one thread at a time.
 */
package com.server.auditor.ssh.client.session.service.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.os.HostOsTypes;

/**
 * One ongoing notification that lists the open connections; it goes away with the last one.
 */
public class SessionNotifier {
    /**
     * A fixed id, so each notify replaces the earlier notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "connections";

    private final Context context;
    private final NotificationManager manager;
    private final SparseArray<String> connections = new SparseArray<>();

    public SessionNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on earlier versions the builder's channel
        // id is not used, and low importance keeps the notification from making a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.connections_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public synchronized void addConnection(ActiveConnection connection, int sessionId, HostOsTypes.OsModelType osType) {
        // The alias is used when it is non-empty, otherwise the header text; the os type's enum
        // name is then appended in parentheses.
        String title = connection.getAlias() != null && !connection.getAlias().isEmpty()
                ? connection.getAlias() : connection.getHeaderText();
        // A repeated session id overwrites its line rather than adding a second one.
        connections.put(sessionId, title + " (" + osType.name() + ")");
        update(NotificationType.NOTIFICATION_CONNECTION_OPENED);
    }

    public synchronized void removeConnection(ActiveConnection connection, int sessionId) {
        // Doesn't repost, so the shown notification keeps the removed line until update runs
        // again.
        connections.remove(sessionId);
    }

    /**
     * Posts the list as it is now, or removes the notification when it is empty.
     */
    public synchronized void update(NotificationType type) {
        if (connections.size() == 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (int i = 0; i < connections.size(); i++) {
            style.addLine(connections.valueAt(i));
        }
        // The count both picks the plural form and fills the format argument, e.g. 2 picks the
        // form for two and shows 2.
        String title = context.getResources().getQuantityString(R.plurals.open_connections, connections.size(), connections.size());
        // Tapping the notification opens SshNavigationDrawerActivity; FLAG_IMMUTABLE keeps the
        // receiving app from changing the intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, SshNavigationDrawerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Collapsed, it shows only the line with the lowest session id, since SparseArray orders
        // by key; ongoing, it can't be swiped away, so only cancel removes it.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(connections.valueAt(0))
                .setStyle(style)
                .setOngoing(true)
                .setContentIntent(intent)
                .build());
    }
}
