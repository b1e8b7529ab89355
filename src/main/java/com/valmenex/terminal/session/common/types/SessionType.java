/*
 * Kinds of session: a terminal shell or a file system.
 */
package com.valmenex.terminal.session.common.types;

public enum SessionType {
    Terminal,
    FileSystem
}
