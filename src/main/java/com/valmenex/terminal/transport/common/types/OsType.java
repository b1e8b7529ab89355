/*
 * Lists server operating systems and matches them against a version string.
 */
package com.valmenex.terminal.transport.common.types;

/**
 * The operating system a server reports, read from its ssh version string.
 */
public enum OsType {
    Unknown,
    Linux,
    Ubuntu,
    Debian,
    CentOS,
    Fedora,
    FreeBSD,
    MacOS,
    Windows,
    Android;

    /**
     * Finds the first type whose name the version string holds, ignoring case, e.g.
     * "SSH-2.0-OpenSSH_8.9p1 Ubuntu-3" gives Ubuntu.
     */
    public static OsType fromServerVersion(String version) {
        if (version != null) {
            // Locale.US makes the lower-casing independent of the device locale.
            String lower = version.toLowerCase(java.util.Locale.US);
            // Declaration order matters because the first match wins: a string holding both
            // "linux" and "ubuntu" gives Linux. Null or no match gives Unknown.
            for (OsType type : values()) {
                if (type != Unknown && lower.contains(type.name().toLowerCase(java.util.Locale.US))) {
                    return type;
                }
            }
        }
        return Unknown;
    }
}
