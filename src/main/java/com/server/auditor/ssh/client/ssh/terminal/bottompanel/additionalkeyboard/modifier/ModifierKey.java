/*
 * Lists the modifier keys Alt, Ctrl and AC as enum constants.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public enum ModifierKey {
    Alt,
    Ctrl,
    AC
}
