/*
 * Static helper that reads one boolean sync setting from the app's preferences, resolving the
 * preference key from a string resource through App on each call.
 */
package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;

public final class SyncServiceHelper {

    private SyncServiceHelper() {
    }

    /**
     * Whether identities are synced, from the preference keyed by settings_key_sync_identities;
     * false when unset.
     */
    public static boolean isIdentitySynced() {
        App app = App.getInstance();
        return app.getPreferences().getBoolean(app.getString(R.string.settings_key_sync_identities), false);
    }
}
