/*
 * Path and argument list for a local shell session. Both are fixed once the object is built.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.app.App;

/**
 * The local shell: its path comes from the "local_shell_path" preference, the device's shell when
 * unset.
 */
public class LocalProperties {
    public static final String DEFAULT_SHELL = "/system/bin/sh";

    private final String mLocalPath;
    private final String[] mLocalArgv;

    public LocalProperties() {
        // Reads the preference when the object is constructed, so the App instance must already
        // exist. No arguments are set, so argv is null.
        this(App.getInstance().getPreferences().getString("local_shell_path", DEFAULT_SHELL), null);
    }

    public LocalProperties(String localPath, String[] localArgv) {
        mLocalPath = localPath;
        mLocalArgv = localArgv;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public String[] getLocalArgv() {
        return mLocalArgv;
    }
}
