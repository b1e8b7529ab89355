package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would: the session service is created and handed to whoever binds
 * it, then the launcher activity is created and resumed.
 */
public final class TestApp {
    private TestApp() {
    }

    public static SessionStorageService service;
    public static ActivityController<SshNavigationDrawerActivity> launcher;

    public static SshNavigationDrawerActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(null));
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return launcher.get();
    }
}
