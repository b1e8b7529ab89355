/*
 * An empty class whose instances carry no data, so only the type itself tells this event apart
 * from others.
 */
package com.server.auditor.ssh.client.session.events;

public class SessionOpenedEvent {
}
