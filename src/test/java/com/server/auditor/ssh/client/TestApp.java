/*
 * Helpers shared by the Robolectric tests. launch clears what an earlier test left behind and
 * registers a real SessionStorageService binder so that binding resolves to it, then starts the
 * launcher. idle and waitFor drive the main looper while background threads work, and screenText
 * collects the visible text for printing. The static fields keep the latest service and launcher,
 * so the next launch and the tests' teardown can reach them.
 */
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

    /**
     * Kept so that the next launch can close the sessions this one opened.
     */
    public static SessionStorageService service;
    /**
     * SshTerminalTest adds this controller to its own list so that teardown can destroy it.
     */
    public static ActivityController<SshNavigationDrawerActivity> launcher;

    /**
     * The sandbox outlives a test: the previous test's sessions are closed and its screens no
     * longer hear the bus.
     */
    public static SshNavigationDrawerActivity launch() {
        if (service != null) {
            service.closeAllSessions();
        }
        try {
            // Reflection sets the private static default instance to null. If the field cannot be
            // found or set, the test stops with an AssertionError instead of running on the old
            // bus.
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SessionStorageService.class);
        // Without this, Robolectric's bindService would have no binder to deliver. Passing the
        // service's own onBind result means whoever binds reaches the same service object that
        // this class holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(null));
        // setup takes the activity through create, start and resume. idle then runs the work those
        // callbacks posted to the main looper.
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        idle();
        return launcher.get();
    }

    /**
     * Runs the main thread until the condition holds, for 10 s at most.
     */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep comes to about 10 s. The sleep gives
        // background threads, such as network reads, time to progress between idles.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor("the condition", condition);
    }

    /**
     * Runs what the main thread has queued; a question about a loopback server's host key is
     * answered yes.
     */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog whose message mentions host authenticity is accepted. Other
        // dialogs are left for the test to handle, and the second idle runs what the click posted.
        if (dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getMessage()).contains("authenticity of host")) {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /**
     * The texts and hints of the shown text views under root, one per line, in layout order.
     */
    public static String screenText(android.view.View root) {
        StringBuilder text = new StringBuilder();
        // A hidden TextView adds nothing. So does a view that is neither a shown TextView nor a
        // ViewGroup.
        if (root.isShown() && root instanceof android.widget.TextView) {
            android.widget.TextView view = (android.widget.TextView) root;
            // Empty text falls back to the hint, so empty fields still show their placeholder.
            CharSequence shown = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(screenText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
