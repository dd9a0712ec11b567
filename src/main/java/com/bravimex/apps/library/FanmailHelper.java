package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A dialog where the user writes a message to the developer. Sending hands the text to the
 * device's email app; no address is known here, so the user fills it in there.
 */
public class FanmailHelper {

    public static void PresentFanmail(final Activity activity, final String appName) {
        final EditText messageInput = new EditText(activity);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setMinLines(4);
        messageInput.setHint("Your message");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Write to the developer of " + appName);
        builder.setMessage("Questions, ideas or kind words about " + appName + " are always welcome.");
        builder.setView(messageInput);
        builder.setCancelable(true);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = messageInput.getText().toString().trim();
                if (message.length() == 0) {
                    Toast.makeText(activity, "Nothing to send: the message is empty.", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendFanmail(activity, appName, message);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });

        try {
            builder.create().show();
        } catch (Exception e) {
            Log.d("FanmailHelper", "could not show the dialog: " + e.getMessage());
        }
    }

    // hands the message to an email app
    private static void sendFanmail(Activity activity, String appName, String message) {
        String subject = appName + " Fanmail";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No email app found to send the message.", Toast.LENGTH_LONG).show();
        }
    }
}
