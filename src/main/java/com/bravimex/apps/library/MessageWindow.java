package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

/**
 * Simple message dialogs.
 */
public class MessageWindow {

    /**
     * Shows title and message with one button. finishOnClose closes the activity after the button.
     * buttonColor ("#RRGGBB", "0" = default) tints the button; actionUrl ("0" = none) is opened
     * when the button is pressed.
     */
    public static void showMessageAction(final Context context, final boolean finishOnClose, String buttonColor, String title, String message, String button, final String actionUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.contentEquals("0")) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(!finishOnClose);
        builder.setPositiveButton(button != null ? button : context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (actionUrl != null && !actionUrl.contentEquals("0")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Log.d("MessageWindow", "could not open " + actionUrl);
                    }
                }
                if (finishOnClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        try {
            AlertDialog dialog = builder.create();
            dialog.show();
            int color = NativeListDialog.parseColor(buttonColor, 0);
            if (color != 0) {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setTextColor(color);
                }
            }
        } catch (Exception ex) {
            // the activity may be gone
            Log.d("MessageWindow", "not shown: " + ex.getMessage());
        }
    }
}
