package com.server.auditor.ssh.client;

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
    public void launcherBindsTheServiceAndShowsTheHostList() {
        SshNavigationDrawerActivity activity = TestApp.launch();
        assertFalse(SessionManager.getInstance().isStorageServiceNull());
        ListView list = activity.findViewById(R.id.host_list);
        assertTrue(list.isShown());
        System.out.println("Launcher screen:\n" + TestApp.screenText(activity.getWindow().getDecorView()));
    }
}
