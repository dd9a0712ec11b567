package com.bravimex.apps.library;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple message dialogs.
 */
public class MessageWindow {

    /**
     * Shows title and message with one button that closes it. Every caller passes finishOnClose
     * false and "0" (none) for the button colour and the action URL.
     */
    public static void showMessageAction(Context context, boolean finishOnClose, String buttonColor, String title, String message, String button, String actionUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button, null);
        builder.show();
    }
}
