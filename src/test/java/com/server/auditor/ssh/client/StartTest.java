/*
 * Checks the app's start path: TestApp.launch binds the session service and shows the host list.
 * Work handed to SessionManager from a background thread must neither block that thread nor be
 * dropped, and all of it runs once the main looper is idled.
 */
package com.server.auditor.ssh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherBindsTheServiceAndShowsTheHostList() throws InterruptedException {
        SshNavigationDrawerActivity activity = TestApp.launch();
        assertFalse(SessionManager.getInstance().isStorageServiceNull());
        ListView list = activity.findViewById(R.id.host_list);
        assertTrue(list.isShown());
        // Six actions queued before the bind callback runs all wait for it, and then all run.
        SessionManager manager = SessionManager.getInstance();
        manager.bindService(activity);
        // A one-element array lets the lambda on the queueing thread increment a counter that the
        // test reads afterwards.
        int[] ran = {0};
        Thread queue = new Thread(() -> {
            for (int i = 0; i < 6; i++) {
                manager.runWhenConnected(() -> ran[0]++);
            }
        });
        queue.setDaemon(true);
        queue.start();
        // join waits at most 2 s. If runWhenConnected blocked its caller, the thread would still
        // be alive and the next assertion would fail.
        queue.join(2000);
        assertFalse("queueing blocked", queue.isAlive());
        TestApp.idle();
        assertEquals(6, ran[0]);
        System.out.println("Launcher screen:\n" + TestApp.screenText(activity.getWindow().getDecorView()));
    }
}
