/*
 * Gathers per-session values once, in the constructor: the sizes come from the caller and
 * everything else from preferences with fallbacks, so later preference changes do not reach an
 * existing instance. Numeric settings are stored in preferences as strings and parsed here. Proxy
 * and environment are the only mutable parts; they stay null until the caller sets them.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.SharedPreferences;

import com.jcraft.jsch.Proxy;
import com.valmenex.terminal.colorscheme.ColorSchemes;

import java.util.Map;

/**
 * Terminal and ssh settings for one session, read from the app's preferences, with the terminal's
 * size in cells and pixels. A connection's own colour scheme wins over the preferred one.
 */
public class ConnectionParams {
    private final int columns;
    private final int rows;
    private final int width;
    private final int height;
    private final String colorSchemeName;
    private final String terminalType;
    private final String keyboardMode;
    private final int scrollbackLines;
    private final int keepAlive;
    private final boolean agentForwarding;
    private final boolean compression;
    private final int timeout;
    private Proxy proxy;
    private Map<String, String> environment;

    public ConnectionParams(SharedPreferences preferences, String colorScheme, int columns, int rows, int width, int height) {
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
        // A null colorScheme means the connection has none of its own, so the preferred scheme is
        // used, or the default scheme when no preference is set.
        colorSchemeName = colorScheme != null ? colorScheme
                : preferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
        terminalType = preferences.getString("terminal_type", "xterm");
        keyboardMode = preferences.getString("keyboard_mode", "default");
        // parseInt throws NumberFormatException on a non-numeric stored string; the fallback
        // "1000" parses to 1000.
        scrollbackLines = Integer.parseInt(preferences.getString("scrollback_lines", "1000"));
        // Seconds; the fallback 0 is a value that SshTransport.setKeepAlive would treat as no
        // keep-alive.
        keepAlive = Integer.parseInt(preferences.getString("keep_alive_interval", "0"));
        agentForwarding = preferences.getBoolean("use_ssh_agent_forwarding", false);
        compression = preferences.getBoolean("use_compression", false);
        // Seconds, 30 by default; SshTransport multiplies its timeout by 1000.
        timeout = Integer.parseInt(preferences.getString("connection_timeout", "30"));
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getColorSchemeName() {
        return colorSchemeName;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public String getKeyboardMode() {
        return keyboardMode;
    }

    public int getScrollbackLines() {
        return scrollbackLines;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public boolean getAgentForwarding() {
        return agentForwarding;
    }

    public boolean getCompression() {
        return compression;
    }

    public int getTimeout() {
        return timeout;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }
}
