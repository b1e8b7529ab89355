/*
 * The kinds of update passed to SessionNotifier.update, which posts the same connection list
 * whichever kind it receives.
 */
package com.server.auditor.ssh.client.session.service.notifications;

public enum NotificationType {
    NOTIFICATION_CONNECTION_OPENED,
    NOTIFICATION_CONNECTION_CLOSED,
    NOTIFICATION_STOP_SFTP_SESSION
}
