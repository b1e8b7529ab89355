/*
 * Implements JSch's UserInfo for one session and adds the prompts the session code calls directly:
 * credentials, connection type, errors and the disconnect notice. Every dialog is posted to
 * promptHandler, built in the app's current activity, and answers through an Answer; with no
 * activity it answers null at once. JSch's prompts wrap this in askText, which blocks the caller
 * on a latch until the answer arrives, then keep the text for getPassword or getPassphrase.
 * Results of the session-level prompts go to the UserInfoListener instead.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.utils.logging.AppLog;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the user what a connection lacks, as dialogs in the activity in the foreground. The
 * questions JSch asks block its thread until answered; without a foreground activity they count
 * as refused.
 */
public class SshUserInfo implements UserInfo {
    private static final String TAG = "SshUserInfo";

    private final SessionStorageService service;
    private final Connection connection;
    private final Handler promptHandler;
    private final UserInfoListener listener;
    private final int sessionId;
    /**
     * Used only to mark the disconnect log line.
     */
    private final boolean isClone;
    /**
     * False until enablePrompt is called; it decides whether showMessage shows a dialog.
     */
    private boolean promptEnabled;
    /**
     * Optional; onConnected does nothing while it is null.
     */
    private UserInfoCallback callback;
    /**
     * Set by promptPassword; it stays null when a stored password exists and becomes null on
     * refusal.
     */
    private String password;
    private String passphrase;

    public interface UserInfoListener {
        void onConnectionTypeSelected(ConnectionType connectionType);

        void onIdentitySelected(Identity identity);

        void onRetry();

        void onCancel();
    }

    public interface UserInfoCallback {
        void onConfirmed();
    }

    /**
     * Answers a dialog: the typed texts on the positive button, null on the other or on cancel.
     */
    private interface Answer {
        void onAnswer(String[] texts);
    }

    public SshUserInfo(SessionStorageService service, Connection connection, Handler promptHandler,
                       UserInfoListener listener, int sessionId, boolean isClone, boolean showPrompt) {
        this.service = service;
        this.connection = connection;
        this.promptHandler = promptHandler;
        this.listener = listener;
        this.sessionId = sessionId;
        this.isClone = isClone;
    }

    public SshUserInfo(SessionStorageService service, Connection connection, Handler promptHandler,
                       UserInfoListener listener, int sessionId) {
        // The short form: not a clone.
        this(service, connection, promptHandler, listener, sessionId, false, false);
    }

    /**
     * Server messages are shown as dialogs too, not only logged.
     */
    public void enablePrompt() {
        promptEnabled = true;
    }

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    public void requestIdentity() {
        // The title names the host. The first field is the user name, and the second is masked
        // because its hint is the password hint.
        showDialog(service.getString(R.string.credentials_for, connection.getHost()), null,
                new int[]{R.string.username_hint, R.string.password_hint}, R.string.ok, R.string.cancel, new Answer() {
                    @Override
                    public void onAnswer(String[] texts) {
                        if (texts == null) {
                            listener.onCancel();
                        } else {
                            // OK with empty fields still gives an identity of empty strings; the
                            // third argument is null.
                            listener.onIdentitySelected(new Identity(texts[0], texts[1], null));
                        }
                    }
                });
    }

    public void requestConnectionType() {
        // Posted like every dialog here, so it is built on the prompt handler's thread whatever
        // thread calls this.
        promptHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = App.getInstance().getCurrentActivity();
                if (activity == null) {
                    // A missing foreground activity counts as a cancel.
                    listener.onCancel();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.choose_connection_type)
                        .setItems(new CharSequence[]{"SSH", "Telnet"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item index picks the type: 0 is SSH and 1 is Telnet.
                                listener.onConnectionTypeSelected(which == 0 ? ConnectionType.ssh : ConnectionType.telnet);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Fires on Back or a tap outside; picking an item dismisses the dialog
                            // without calling this.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                listener.onCancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The error with Retry and Cancel.
     */
    public void showError(String message) {
        // The dialog has no fields, so pressing Retry yields an empty array rather than null, and
        // that maps to onRetry.
        showDialog(service.getString(R.string.connection_error), message, new int[0], R.string.retry,
                R.string.cancel, new Answer() {
                    @Override
                    public void onAnswer(String[] texts) {
                        if (texts == null) {
                            listener.onCancel();
                        } else {
                            listener.onRetry();
                        }
                    }
                });
    }

    public void onConnected() {
        if (callback != null) {
            callback.onConfirmed();
        }
    }

    /**
     * A short notice naming the connection.
     */
    public void onDisconnected() {
        // The log line is written on the calling thread; the toast is posted to the prompt
        // handler.
        AppLog.d(TAG, "session " + sessionId + " disconnected" + (isClone ? " (clone)" : ""));
        promptHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the service as context, so the notice shows even with no activity in front.
                Toast.makeText(service, service.getString(R.string.disconnected_from, connection.getAlias()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    /**
     * JSch asks only when the stored password did not do; a stored one is not asked for again.
     */
    @Override
    public boolean promptPassword(String message) {
        // When a password is stored, returning false makes JSch give up on password prompting, and
        // the field keeps its old value.
        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getPassword())) {
            return false;
        }
        password = askText(message, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel, dismissal or a missing activity give null, so this returns false.
        return password != null;
    }

    @Override
    public boolean promptPassphrase(String message) {
        passphrase = askText(message, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return passphrase != null;
    }

    @Override
    public boolean promptYesNo(String message) {
        // Any answer other than cancel or dismissal counts as yes; for example, OK on a host key
        // question returns true.
        return askText(message, -1) != null;
    }

    @Override
    public void showMessage(String message) {
        // Always logged, but shown only after enablePrompt, as an OK-only dialog that no thread
        // waits on.
        AppLog.d(TAG, message);
        if (promptEnabled) {
            showDialog(null, message, new int[0], R.string.ok, 0, null);
        }
    }

    /**
     * Blocks the calling (JSch) thread until the dialog is answered. A variation of -1 asks a
     * yes/no question with no text field.
     */
    private String askText(String message, int variation) {
        // A count of one: showDialog answers each dialog at most once, so the waiting thread is
        // released exactly once.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array lets the inner class hand the text back to this method.
        final String[] result = new String[1];
        showDialog(null, message, variation < 0 ? new int[0] : new int[]{R.string.password_hint},
                R.string.ok, R.string.cancel, new Answer() {
                    @Override
                    public void onAnswer(String[] texts) {
                        // Null means refusal; a yes/no dialog has no fields, so OK there becomes
                        // the empty string and still counts as yes.
                        result[0] = texts == null ? null : texts.length > 0 ? texts[0] : "";
                        latch.countDown();
                    }
                });
        try {
            // Waits with no timeout; an interrupt counts as refusal.
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return result[0];
    }

    /**
     * One text field per hint; the last of two or more is a password field.
     */
    private void showDialog(final String title, final String message, final int[] hints, final int positive,
                            final int negative, final Answer answer) {
        promptHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = App.getInstance().getCurrentActivity();
                // With no activity the answer is null at once, so a waiting askText is released
                // and not left blocked.
                if (activity == null) {
                    if (answer != null) {
                        answer.onAnswer(null);
                    }
                    return;
                }
                final EditText[] fields = new EditText[hints.length];
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < hints.length; i++) {
                    fields[i] = new EditText(activity);
                    fields[i].setHint(hints[i]);
                    // The input type follows the hint: only a field with the password hint is
                    // masked.
                    if (hints[i] == R.string.password_hint) {
                        fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    layout.addView(fields[i]);
                }
                // Shared by the button and dismiss listeners so the dialog answers once: OK sets
                // it before the dismiss that follows.
                final boolean[] answered = {false};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(layout)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Texts are read in field order, e.g. user name then password for
                                // requestIdentity.
                                String[] texts = new String[fields.length];
                                for (int i = 0; i < fields.length; i++) {
                                    texts[i] = fields[i].getText().toString();
                                }
                                answered[0] = true;
                                if (answer != null) {
                                    answer.onAnswer(texts);
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!answered[0] && answer != null) {
                                    answered[0] = true;
                                    answer.onAnswer(null);
                                }
                            }
                        });
                // A negative id of 0 means no second button, as in showMessage.
                if (negative != 0) {
                    builder.setNegativeButton(negative, null);
                }
                builder.show();
            }
        });
    }
}
