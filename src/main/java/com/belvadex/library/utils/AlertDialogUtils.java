package com.belvadex.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One-call alert dialogs. The titles of the warning and error dialogs are the app's string
 * resources named "warning_title" and "error_title", looked up by name.
 */
public final class AlertDialogUtils {

    /**
     * The constructor is private for {@link AlertDialogUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private AlertDialogUtils() {
    }

    /**
     * Shows the message with a single OK button that closes the dialog.
     */
    public static AlertDialog showSimpleAlertDialog(Context context, String title, String message) {
        return showSimpleAlertDialog(context, title, message, context.getString(android.R.string.ok), null, null);
    }

    /**
     * The listener gets the clicks of both buttons (BUTTON_POSITIVE or BUTTON_NEGATIVE); a null
     * negative text shows no negative button.
     */
    public static AlertDialog showSimpleAlertDialog(Context context, String title, String message, String positive, String negative,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener);
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        return builder.show();
    }

    public static AlertDialog showWarningAlertDialog(Context context, String message) {
        return showIconAlertDialog(context, getString(context, "warning_title"), message);
    }

    public static AlertDialog showErrorAlertDialog(Context context, String message) {
        return showIconAlertDialog(context, getString(context, "error_title"), message);
    }

    private static AlertDialog showIconAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
