/*
 * Kinds of transport a session can run over: SSH, Telnet or local.
 */
package com.valmenex.terminal.transport.common.types;

public enum TransportType {
    SSH,
    Telnet,
    Local
}
