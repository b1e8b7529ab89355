/*
 * Callback contract for a modifier button being pressed, released or locked, with the button
 * identified by a string.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public interface ModifierKeyListener {
    void press(final String button);
    void release(final String button);
    void lock(final String button);
}
