/*
 * Wraps an AlertDialog.Builder with chainable message and button setters for confirmation dialogs.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no question over a platform AlertDialog.Builder.
 */
public class ConfirmationDialogBuilder {
    private final AlertDialog.Builder builder;

    public ConfirmationDialogBuilder(AlertDialog.Builder builder) {
        // The builder passed in is kept, not copied, so settings made on it earlier, such as a
        // title, carry into the dialog.
        this.builder = builder;
    }

    public ConfirmationDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public ConfirmationDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // textId is a string resource id; the listener runs when that button is pressed.
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public ConfirmationDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public AlertDialog create() {
        return builder.create();
    }
}
