package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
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
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Fanmail");
                emailIntent.putExtra(Intent.EXTRA_TEXT, messageInput.getText().toString().trim());
                try {
                    activity.startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No email app found to send the message.", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
