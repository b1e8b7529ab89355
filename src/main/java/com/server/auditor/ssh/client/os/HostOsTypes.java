/*
 * Two enums of host OS values, plus a mapping from the terminal library's OsType. Each OsNameType
 * constant carries its OsModelType, which toModelType returns. toOsModelType matches OsType
 * constants by lower-cased name.
 */
package com.server.auditor.ssh.client.os;

import com.valmenex.terminal.transport.common.types.OsType;

/**
 * The app's OS values. OsModelType names are stored in the database; OsNameType holds the older
 * names the server may still send.
 */
public class HostOsTypes {
    public enum OsModelType {
        none,
        linux,
        ubuntu,
        debian,
        centos,
        fedora,
        freebsd,
        macos,
        windows,
        android
    }

    public enum OsNameType {
        Linux(OsModelType.linux),
        Ubuntu(OsModelType.ubuntu),
        Debian(OsModelType.debian),
        CentOS(OsModelType.centos),
        Fedora(OsModelType.fedora),
        FreeBSD(OsModelType.freebsd),
        OSX(OsModelType.macos),
        Windows(OsModelType.windows),
        Android(OsModelType.android);

        private final OsModelType modelType;

        OsNameType(OsModelType modelType) {
            this.modelType = modelType;
        }

        public OsModelType toModelType() {
            return modelType;
        }
    }

    /**
     * Unknown maps to none; every other terminal OS type has the model type of the same name.
     */
    public static OsModelType toOsModelType(OsType osType) {
        // A null type is treated the same as Unknown.
        if (osType == null || osType == OsType.Unknown) {
            return OsModelType.none;
        }
        // Lower-cases with a fixed locale so names match in any device language, e.g. Ubuntu
        // becomes ubuntu. valueOf throws for a name with no matching constant.
        return OsModelType.valueOf(osType.name().toLowerCase(java.util.Locale.US));
    }
}
