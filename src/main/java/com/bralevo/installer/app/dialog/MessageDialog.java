/*
 * Keeps at most one AlertDialog in a static field: showDialog dismisses any current dialog before
 * building a non-cancelable one with a single coloured positive button, and hide dismisses and
 * clears it.
 */
package com.bralevo.installer.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows one message dialog at a time; a new one replaces the one shown before.
 */
public class MessageDialog {

    private static AlertDialog dialog;

    public static void showDialog(Activity activity, String title, String message, String buttonText,
                                  int buttonColor, DialogInterface.OnClickListener listener) {
        // Dismissing first means a new message replaces the old dialog instead of stacking on top
        // of it.
        hide();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(false)
                .show();
        // The button exists only once show() has run, so the colour has to be set after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
    }

    public static void hide() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second hide a no-op.
            dialog = null;
        }
    }
}
