/*
 * Maps an OS model type to the pair of drawable ids that a host row uses. fromModelType matches by
 * constant name, so every OsModelType name must have an upper-case constant here. A model type
 * without a matching constant makes valueOf throw.
 */
package com.server.auditor.ssh.client.icons;

import android.support.annotation.DrawableRes;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.os.HostOsTypes;

import java.util.Locale;

/**
 * Host list icons: one per OS model type, plus GROUP. The active icon marks a host with open
 * sessions; groups are never active and use their plain icon for both.
 */
public enum OsType {
    NONE(R.drawable.ic_os_none, R.drawable.ic_os_none_active),
    LINUX(R.drawable.ic_os_linux, R.drawable.ic_os_linux_active),
    UBUNTU(R.drawable.ic_os_ubuntu, R.drawable.ic_os_ubuntu_active),
    DEBIAN(R.drawable.ic_os_debian, R.drawable.ic_os_debian_active),
    CENTOS(R.drawable.ic_os_centos, R.drawable.ic_os_centos_active),
    FEDORA(R.drawable.ic_os_fedora, R.drawable.ic_os_fedora_active),
    FREEBSD(R.drawable.ic_os_freebsd, R.drawable.ic_os_freebsd_active),
    MACOS(R.drawable.ic_os_macos, R.drawable.ic_os_macos_active),
    WINDOWS(R.drawable.ic_os_windows, R.drawable.ic_os_windows_active),
    ANDROID(R.drawable.ic_os_android, R.drawable.ic_os_android_active),
    /**
     * Both drawables are the same, so a group row looks identical whether or not it is marked
     * active.
     */
    GROUP(R.drawable.ic_group, R.drawable.ic_group);

    private final int iconResId;
    private final int activeIconResId;

    OsType(@DrawableRes int iconResId, @DrawableRes int activeIconResId) {
        this.iconResId = iconResId;
        this.activeIconResId = activeIconResId;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }

    @DrawableRes
    public int getActiveIconResId() {
        return activeIconResId;
    }

    /**
     * The constant of the same name; null gives NONE.
     */
    public static OsType fromModelType(HostOsTypes.OsModelType modelType) {
        if (modelType == null) {
            return NONE;
        }
        // Upper-casing with Locale.US keeps the match independent of the device language; for
        // example, the model type none becomes "NONE". A name with no matching constant throws
        // IllegalArgumentException.
        return valueOf(modelType.name().toUpperCase(Locale.US));
    }
}
