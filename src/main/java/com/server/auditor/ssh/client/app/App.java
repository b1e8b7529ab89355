/*
 * Creates one instance of each table adapter when the process starts, all over the same
 * ContentResolver, and exposes them through a static instance so code without a Context can reach
 * the database and preferences. It also registers itself for activity lifecycle callbacks and
 * tracks the activity that was last resumed. That reference is cleared only when that same
 * activity pauses, so callers can tell whether a screen is in front.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;

/**
 * The application: holds the database adapters and knows the activity in the foreground, where
 * session prompts are shown.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; getInstance returns null if called before the application object has been
     * created.
     */
    private static App instance;

    private HostsDBAdapter hostsDBAdapter;
    private GroupDBAdapter groupDBAdapter;
    private SshConfigDBAdapter sshConfigDBAdapter;
    private TelnetConfigDBAdapter telnetConfigDBAdapter;
    private LastConnectionDBAdapter lastConnectionDBAdapter;
    /**
     * Set on each resume and cleared only by the pause of the same activity, so it is null in the
     * gap between one screen pausing and the next resuming.
     */
    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the adapters are built, so anything that calls
        // getInstance during their construction sees them still null.
        instance = this;
        hostsDBAdapter = new HostsDBAdapter(getContentResolver());
        groupDBAdapter = new GroupDBAdapter(getContentResolver());
        sshConfigDBAdapter = new SshConfigDBAdapter(getContentResolver());
        telnetConfigDBAdapter = new TelnetConfigDBAdapter(getContentResolver());
        lastConnectionDBAdapter = new LastConnectionDBAdapter(getContentResolver());
        // Registering in onCreate means callbacks start with the first activity, so
        // currentActivity follows every screen of the app.
        registerActivityLifecycleCallbacks(this);
    }

    public SharedPreferences getPreferences() {
        // Resolves the default preferences file on every call; AppSettings reads its settings
        // through here.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public HostsDBAdapter getHostsDBAdapter() {
        return hostsDBAdapter;
    }

    /**
     * The adapter that writes hosts changed by the app itself.
     */
    public HostsDBAdapter getHostApiAdapter() {
        // Returns the same object as getHostsDBAdapter, so both names write through one adapter.
        return hostsDBAdapter;
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return groupDBAdapter;
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        return sshConfigDBAdapter;
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        return telnetConfigDBAdapter;
    }

    public LastConnectionDBAdapter getLastConnectionDBAdapter() {
        return lastConnectionDBAdapter;
    }

    /**
     * The resumed activity, or null while none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // If another activity has been resumed since, this pause belongs to an older one and the
        // newer reference is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
