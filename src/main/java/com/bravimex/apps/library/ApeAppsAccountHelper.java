/*
 * Keeps the user's account session and runs account work on background threads. The constructor
 * restores username, token and profile from shared preferences, and saveSession is the one place
 * that writes them back, reached from a successful SignInTask and from signOut. Sign-in goes from
 * the login dialog through SignInTask. Cloud save, open, delete and sync go through CloudTask and
 * CloudSyncTask, each reading the token when it is created. Results reach caller-set listeners on
 * the main thread, so the login-status listener should be set right after construction, before a
 * restored session is reported to it.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import apeaccounts.AccountService;

/**
 * The user's Ape Apps account: sign in and out, the profile, and the account's cloud files. The
 * session (username and token) is kept in preferences, so a restart stays signed in. "0" marks a
 * value that is not set.
 */
public class ApeAppsAccountHelper {

    /**
     * Preference file holding "username", "token" and the profile as JSON text.
     */
    private static final String PREFS_NAME = "apeappsaccount";
    /**
     * Action codes for CloudTask; doInBackground treats any value other than SAVE or OPEN as a
     * delete.
     */
    private static final int SAVE = 0;
    private static final int OPEN = 1;
    private static final int DELETE = 2;

    private Activity activity;
    private String appName;
    private String apiKey;

    /**
     * Both hold "0" when signed out, but only the token decides getIsAccountLoggedIn.
     */
    private String accountUsername;
    private String accountToken;
    /**
     * Never null: a stored profile that fails to parse and a sign-out both leave an empty object.
     */
    private JSONObject accountProfile;

    private onLoginStatusChange loginStatusListener;
    private onPremiumRequestedListener premiumRequestedListener;

    /**
     * Kept so that a second request does not stack another dialog, and so that SignInTask can
     * dismiss it after success.
     */
    private AlertDialog loginDialog = null;

    public ApeAppsAccountHelper(Activity a, String name, String mid, String key, boolean isTvDevice) {
        activity = a;
        appName = name;
        apiKey = key;

        // restore a kept session
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        // The "0" defaults make a first run, with nothing stored, read as signed out.
        accountUsername = prefs.getString("username", "0");
        accountToken = prefs.getString("token", "0");
        try {
            // The default "{}" parses to an empty object, so premium and blacklisted read false
            // until a profile is saved.
            accountProfile = new JSONObject(prefs.getString("profile", "{}"));
        } catch (JSONException e) {
            accountProfile = new JSONObject();
        }

        // Only a restored token triggers the callback; a signed-out start calls no listener.
        if (getIsAccountLoggedIn()) {
            Log.d("ApeAppsAccountHelper", "kept session for " + accountUsername);
            // posted, so the listener set right after construction hears it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loginStatusListener.onLoginStatusChanged(true);
                }
            });
        }
    }

    public void setOnLoginStatusListener(onLoginStatusChange listener) {
        loginStatusListener = listener;
    }

    public void setOnPremiumRequestedListener(onPremiumRequestedListener listener) {
        premiumRequestedListener = listener;
    }

    public boolean getIsAccountLoggedIn() {
        // Any token other than the "0" marker counts as signed in; the server is not asked.
        return !accountToken.contentEquals("0");
    }

    public String getAccountUsername() {
        return accountUsername;
    }

    // a signed-out profile is empty, so these read false
    public boolean getIsAccountPremium() {
        return accountProfile.optBoolean("premium");
    }

    public boolean getAccountBlacklisted() {
        return accountProfile.optBoolean("blacklisted");
    }

    public String getProfileDataJson() {
        return accountProfile.toString();
    }

    /**
     * Returns "{}" when signed out; otherwise an object with the username and token.
     */
    public String getLoginCredentialsDataJson() {
        JSONObject jo = new JSONObject();
        if (getIsAccountLoggedIn()) {
            try {
                jo.put("username", accountUsername);
                jo.put("token", accountToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo.toString();
    }

    // A picture made from the first letter of the username, round or square
    public void addProfilePicToImageview(ImageView iv, boolean round) {
        int size = 128;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The hue comes from the lower-cased name's hash, so "Bob" and "bob" get the same colour.
        // Clearing the sign bit keeps the modulo non-negative, for example a hash of -5 becomes
        // 2147483643, and 2147483643 % 360 = 123, so the hue is 123. Saturation 0.6 and value 0.8
        // are fixed.
        float[] hsv = {(accountUsername.toLowerCase().hashCode() & 0x7fffffff) % 360, 0.6f, 0.8f};
        paint.setColor(Color.HSVToColor(hsv));
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawRect(0, 0, size, size, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting their average from the middle
        // centres the glyph box vertically. For example, with 64px text, ascent -60 and descent 16
        // give y = 64 - (-44 / 2) = 86.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        // When signed out the username is the "0" marker, so the picture shows "0".
        canvas.drawText(accountUsername.substring(0, 1).toUpperCase(), size / 2f, y, paint);

        iv.setImageBitmap(bmp);
    }

    public void presentLoginDialog() {
        // may be called from the page's thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoginDialogNow();
            }
        });
    }

    private void showLoginDialogNow() {
        // a second request keeps the open dialog
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }

        // Inflated with no parent because the AlertDialog supplies the container.
        View v = LayoutInflater.from(activity).inflate(R.layout.ape_login_dialog, null);
        final EditText etUsername = (EditText) v.findViewById(R.id.etApeLoginUsername);
        final EditText etPassword = (EditText) v.findViewById(R.id.etApeLoginPassword);
        final TextView tvMessage = (TextView) v.findViewById(R.id.tvApeLoginMessage);
        final Button btnSignIn = (Button) v.findViewById(R.id.btnApeLoginSignIn);

        // Cancel's null listener still dismisses the dialog. The sign-in button lives in the
        // layout rather than being a dialog button, so tapping it leaves the dialog open while the
        // request runs.
        loginDialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in to Ape Apps")
                .setView(v)
                .setNegativeButton("Cancel", null)
                .create();

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvMessage.setText("Signing in...");
                tvMessage.setVisibility(View.VISIBLE);
                // Disabled so that a second SignInTask cannot start while one runs; it is
                // re-enabled only on refusal, because success dismisses the dialog.
                btnSignIn.setEnabled(false);
                // The username is trimmed and the password is passed as typed; the task reads them
                // as params[0] and params[1].
                new SignInTask(tvMessage, btnSignIn).execute(etUsername.getText().toString().trim(), etPassword.getText().toString());
            }
        });

        loginDialog.show();
    }

    public void showAccountOptionsDialog(boolean storageGranted, boolean isTvDevice) {
        NativeListDialog nld = NativeListDialog.newInstance(accountUsername, "Dismiss", storageGranted, "#1E88E5", false);

        ArrayList<NativeListItem> items = new ArrayList<>();
        // Read from the cached profile, so the status is the one saved at the last sign-in.
        String status = getIsAccountPremium() ? "Premium account" : "Free account";
        items.add(new NativeListItem(R.drawable.baseline_person_black_48dp, accountUsername, null, status, null, null, null, "account"));
        // The upgrade row is added only for free accounts.
        if (!getIsAccountPremium()) {
            items.add(new NativeListItem(R.drawable.nav_premium, "Go Premium", null, "Upgrade " + appName + " to premium.", null, null, null, "premium"));
        }
        items.add(new NativeListItem(R.drawable.nav_back, "Sign out", null, "Sign out of your Ape Apps account on this device.", null, null, null, "signout"));

        nld.setList(items);
        nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem item) {
                // null when the dialog was dismissed
                if (item == null) {
                    return;
                }
                // Tags are the last NativeListItem argument above; the "account" row has no
                // action.
                if (item.getTag().contentEquals("signout")) {
                    signOut();
                }
                else if (item.getTag().contentEquals("premium")) {
                    premiumRequestedListener.onPremiumRequested();
                }
            }
        });
        nld.show(activity.getFragmentManager(), "dialog");
    }

    private void signOut() {
        // Captured before saveSession overwrites the token with "0", so the background call still
        // sends the real token.
        final String oldToken = accountToken;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The server's answer is not checked; the local session below is cleared at once,
                // whatever the outcome.
                AccountService.getInstance().signOut(oldToken);
                return null;
            }
        }.execute();

        // Writes the "0" markers and an empty profile, both in memory and in preferences.
        saveSession("0", "0", new JSONObject());
        Log.d("ApeAppsAccountHelper", "signed out");
        loginStatusListener.onLoginStatusChanged(false);
    }

    // TV builds show the lite about menu (no forum or twitter entries); platform "2" leaves out patreon and donation
    public void showAboutMenu(boolean storageGranted, boolean isTvDevice, String version, String description, String platform) {
        // The cast requires the Activity to be a FragmentActivity, otherwise it throws
        // ClassCastException.
        AboutHelper.showAboutMenu((FragmentActivity) activity, appName, version, description, aboutOptionSelected, storageGranted, null, null, isTvDevice, platform);
    }

    // AboutHelper puts each entry's link in its action: a web address, a twitter handle or the postal address
    private NativeListDialog.onDialogOptionSelectedListener aboutOptionSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem item) {
            // Entries with no action are ignored.
            if (item == null || item.getActionTitle() == null) {
                return;
            }

            String url = item.getActionTitle();
            if (url.startsWith("@")) {
                // A handle such as "@name" becomes a twitter.com/name web address.
                url = "https://twitter.com/" + url.substring(1);
            }
            else if (!url.startsWith("http")) {
                // The postal address and any other text not starting with "http" opens nothing.
                return;
            }

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles the view intent.
                Toast.makeText(activity, "No app found to open " + url, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Brings every cloud file that is missing from the folder down into it
    public void syncCloudListing(File folder) {
        // Fire-and-forget: no callback reports when the sync finishes.
        new CloudSyncTask(folder).execute();
    }

    public void saveFileToCloud(String fileName, String fileContent, onCloudRequestCompleteListener listener) {
        // Each call builds a new task, which takes the token current at this moment.
        new CloudTask(SAVE, fileName, fileContent, listener).execute();
    }

    public void openFileFromCloud(String fileName, onCloudRequestCompleteListener listener) {
        new CloudTask(OPEN, fileName, null, listener).execute();
    }

    public void deleteFileFromCloud(String fileName, onCloudRequestCompleteListener listener) {
        new CloudTask(DELETE, fileName, null, listener).execute();
    }

    private void saveSession(String username, String token, JSONObject profile) {
        accountUsername = username;
        accountToken = token;
        accountProfile = profile;

        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString("username", username);
        editor.putString("token", token);
        editor.putString("profile", profile.toString());
        // Memory and preferences change together; apply writes to disk in the background.
        editor.apply();
    }

    private class SignInTask extends AsyncTask<String, Void, JSONObject> {
        private TextView tvMessage;
        private Button btnSignIn;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
         * doInBackground has returned.
         */
        private String token;

        SignInTask(TextView tv, Button btn) {
            tvMessage = tv;
            btnSignIn = btn;
        }

        // the account's profile, or null when refused
        @Override
        protected JSONObject doInBackground(String... params) {
            token = AccountService.getInstance().signIn(params[0], params[1]);
            // A null token means refused and the profile is not fetched; a null profile from
            // getProfile is also shown as refused.
            return token == null ? null : AccountService.getInstance().getProfile(token);
        }

        @Override
        protected void onPostExecute(JSONObject profile) {
            if (profile == null) {
                Log.d("ApeAppsAccountHelper", "sign in refused");
                tvMessage.setText("Sign in failed: wrong username or password.");
                btnSignIn.setEnabled(true);
                return;
            }

            // The stored username is the one from the server's profile, not the text typed in the
            // dialog.
            saveSession(profile.optString("username"), token, profile);
            Log.d("ApeAppsAccountHelper", "signed in as " + accountUsername);
            // Dismissed before the listener runs, so the listener sees the dialog already closed.
            loginDialog.dismiss();
            loginStatusListener.onLoginStatusChanged(true);
        }
    }

    private class CloudTask extends AsyncTask<Void, Void, CloudResult> {
        private int action;
        private String fileName;
        private String fileContent;
        private onCloudRequestCompleteListener listener;
        /**
         * Read on the thread that creates the task, so a sign-out afterwards does not change a
         * request already queued.
         */
        private String token = accountToken;

        CloudTask(int a, String name, String content, onCloudRequestCompleteListener l) {
            action = a;
            fileName = name;
            fileContent = content;
            listener = l;
        }

        @Override
        protected CloudResult doInBackground(Void... params) {
            AccountService service = AccountService.getInstance();
            if (action == SAVE) {
                long time = service.saveFile(token, apiKey, fileName, fileContent);
                // A positive time means the save worked; the time is returned either way.
                return new CloudResult(time > 0, time, null, fileName);
            }
            if (action == OPEN) {
                AccountService.CloudFile cf = service.openFile(token, apiKey, fileName);
                // A missing file gives a failed result with time 0 and no content.
                return cf == null ? new CloudResult(false, 0, null, fileName) : new CloudResult(true, cf.time, cf.content, fileName);
            }
            // Any other action deletes; success is the service's boolean.
            return new CloudResult(service.deleteFile(token, apiKey, fileName), 0, null, fileName);
        }

        @Override
        protected void onPostExecute(CloudResult result) {
            // Logs the numeric action code: 0 save, 1 open, 2 delete.
            Log.d("ApeAppsAccountHelper", "cloud request " + action + " for " + fileName + ": " + result.cloudSuccess());
            if (listener != null) {
                // The listener may be null, in which case the result is only logged.
                listener.onCloudRequestComplete(result);
            }
        }
    }

    private class CloudSyncTask extends AsyncTask<Void, Void, Void> {
        private File folder;
        private String token = accountToken;

        CloudSyncTask(File f) {
            folder = f;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AccountService service = AccountService.getInstance();
            Map<String, Long> listing = service.listFiles(token, apiKey);
            // A null listing ends the sync without writing anything or telling the caller.
            if (listing == null) {
                return null;
            }

            // Only names missing from the folder are fetched; existing local files are never
            // overwritten, whatever the cloud time.
            for (String name : listing.keySet()) {
                File local = new File(folder, name);
                if (local.exists()) {
                    continue;
                }
                AccountService.CloudFile cf = service.openFile(token, apiKey, name);
                if (cf == null) {
                    continue;
                }

                try {
                    FileOutputStream fOut = new FileOutputStream(local);
                    // getBytes uses the platform default charset.
                    fOut.write(cf.content.getBytes());
                    fOut.close();
                    // The cloud time is passed unchanged as the file's modification time.
                    local.setLastModified(cf.time);
                    Log.d("ApeAppsAccountHelper", "cloud sync brought down " + name);
                } catch (Exception e) {
                    // A failed write is logged and the loop goes on to the next file.
                    Log.d("ApeAppsAccountHelper", "could not write " + name + ": " + e.getMessage());
                }
            }
            return null;
        }
    }

    public static class CloudResult {
        private boolean success;
        private long fileTime;
        private String fileContent;
        /**
         * Holds the file name the request was about, not a server response.
         */
        private String rawResult;

        public CloudResult(boolean success, long fileTime, String fileContent, String rawResult) {
            this.success = success;
            this.fileTime = fileTime;
            this.fileContent = fileContent;
            this.rawResult = rawResult;
        }

        public boolean cloudSuccess() {
            return success;
        }

        public long getResultFileTime() {
            return fileTime;
        }

        public String getResultFileContent() {
            return fileContent;
        }

        // the file name the request was about
        public String getRawResult() {
            return rawResult;
        }
    }

    public interface onLoginStatusChange {
        void onLoginStatusChanged(boolean isLoggedIn);
    }

    public interface onPremiumRequestedListener {
        void onPremiumRequested();
    }

    public interface onCloudRequestCompleteListener {
        void onCloudRequestComplete(CloudResult cloudResult);
    }
}
