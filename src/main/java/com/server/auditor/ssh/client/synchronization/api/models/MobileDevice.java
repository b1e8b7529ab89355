/*
 * Gathers the device details sent to the sync API: a random token kept in shared preferences, the
 * OS release and the app's version name. The constructor reads all three once into final fields,
 * so an instance never reflects later changes. Every instance on one install shares the stored
 * token until the preferences are cleared.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.server.auditor.ssh.client.app.App;

import java.util.UUID;

/**
 * This device as the sync API sees it, read when constructed.
 */
public class MobileDevice {

    private static final String DEVICE_TOKEN_KEY = "device_token";
    private static final String DEVICE_TYPE = "android";

    private final String mToken;
    private final String mOsVersion;
    private final String mAppVersion;

    public MobileDevice() {
        App app = App.getInstance();
        // App.getInstance() must already return the running app, since its preferences and its
        // package manager are both used here.
        mToken = getOrCreateToken(app.getPreferences());
        mOsVersion = Build.VERSION.RELEASE;
        mAppVersion = readAppVersion(app);
    }

    /**
     * A random UUID made on first use and kept in the preferences.
     */
    private static synchronized String getOrCreateToken(SharedPreferences preferences) {
        String token = preferences.getString(DEVICE_TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once, and the class-level lock makes a
            // concurrent caller see this token instead of creating a second one.
            preferences.edit().putString(DEVICE_TOKEN_KEY, token).apply();
        }
        return token;
    }

    private static String readAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getType() {
        return DEVICE_TYPE;
    }

    public String getAppVersion() {
        return mAppVersion;
    }
}
