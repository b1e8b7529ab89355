/*
 * Reads user settings from the app's default preferences on every call, so a change takes effect
 * without a restart; the tabs setting counts as on when it was never set.
 */
package com.server.auditor.ssh.client.app;

/**
 * App settings that several screens read.
 */
public class AppSettings {
    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    public boolean isTerminalTabsEnabled() {
        return App.getInstance().getPreferences().getBoolean("terminal_tabs_enabled", true);
    }
}
