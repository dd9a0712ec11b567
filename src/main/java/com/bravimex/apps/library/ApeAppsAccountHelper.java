package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
 * session (username and token) is kept in preferences, so a restart stays signed in. Listeners
 * are always called on the main thread. "0" marks a value that is not set.
 */
public class ApeAppsAccountHelper {

    private static final String PREFS_NAME = "apeappsaccount";

    private Activity activity;
    private String appName;
    private String apiKey;
    private boolean isTv;

    private String accountUsername = "0";
    private String accountToken = "0";
    private JSONObject accountProfile = new JSONObject();

    private onLoginStatusChange loginStatusListener = null;
    private onPremiumRequestedListener premiumRequestedListener = null;

    private AlertDialog loginDialog = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApeAppsAccountHelper(Activity a, String name, String mid, String key, boolean isTvDevice) {
        activity = a;
        appName = name;
        apiKey = key;
        isTv = isTvDevice;

        // restore a kept session
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        accountUsername = prefs.getString("username", "0");
        accountToken = prefs.getString("token", "0");
        try {
            accountProfile = new JSONObject(prefs.getString("profile", "{}"));
        } catch (JSONException e) {
            accountProfile = new JSONObject();
        }

        if (getIsAccountLoggedIn()) {
            Log.d("ApeAppsAccountHelper", "kept session for " + accountUsername);
            // posted, so listeners set right after construction still hear it
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getIsAccountLoggedIn()) {
                        fireLoginStatus(true);
                    }
                }
            });
            startTask(new ProfileRefresher());
        }
    }

    public void setOnLoginStatusListener(onLoginStatusChange listener) {
        loginStatusListener = listener;
    }

    public void setOnPremiumRequestedListener(onPremiumRequestedListener listener) {
        premiumRequestedListener = listener;
    }

    public boolean getIsAccountLoggedIn() {
        return !accountUsername.contentEquals("0") && !accountToken.contentEquals("0");
    }

    public String getAccountUsername() {
        if (!getIsAccountLoggedIn()) {
            return null;
        }
        return accountUsername;
    }

    public boolean getIsAccountPremium() {
        return getIsAccountLoggedIn() && accountProfile.optBoolean("premium", false);
    }

    public boolean getAccountBlacklisted() {
        return getIsAccountLoggedIn() && accountProfile.optBoolean("blacklisted", false);
    }

    public String getProfileDataJson() {
        if (!getIsAccountLoggedIn()) {
            return "{}";
        }
        return accountProfile.toString();
    }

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
        if (iv == null || !getIsAccountLoggedIn()) {
            return;
        }

        int size = 128;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        String letter = accountUsername.substring(0, 1).toUpperCase();
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter, size / 2f, y, paint);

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
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }

        View v = LayoutInflater.from(activity).inflate(R.layout.ape_login_dialog, null);
        final EditText etUsername = (EditText) v.findViewById(R.id.etApeLoginUsername);
        final EditText etPassword = (EditText) v.findViewById(R.id.etApeLoginPassword);
        final TextView tvMessage = (TextView) v.findViewById(R.id.tvApeLoginMessage);
        final Button btnSignIn = (Button) v.findViewById(R.id.btnApeLoginSignIn);

        loginDialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in to Ape Apps")
                .setView(v)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString();

                if (username.length() == 0 || password.length() == 0) {
                    tvMessage.setText("Enter your username and password.");
                    tvMessage.setVisibility(View.VISIBLE);
                    return;
                }

                tvMessage.setText("Signing in...");
                tvMessage.setVisibility(View.VISIBLE);
                btnSignIn.setEnabled(false);
                startTask(new SignInTask(tvMessage, btnSignIn), username, password);
            }
        });

        loginDialog.show();
        if (isTv) {
            etUsername.requestFocus();
        }
    }

    public void showAccountOptionsDialog(boolean storageGranted, boolean isTvDevice) {
        if (!getIsAccountLoggedIn()) {
            presentLoginDialog();
            return;
        }

        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        NativeListDialog nld = NativeListDialog.newInstance(accountUsername, "Dismiss", storageGranted, "#1E88E5", false);

        ArrayList<NativeListItem> items = new ArrayList<>();
        String email = accountProfile.optString("email", "");
        String status = getIsAccountPremium() ? "Premium account" : "Free account";
        items.add(new NativeListItem(R.drawable.baseline_person_black_48dp, accountUsername, email.length() > 0 ? email : null, status, null, null, null, "account"));

        if (!getIsAccountPremium()) {
            items.add(new NativeListItem(R.drawable.nav_premium, "Go Premium", null, "Upgrade " + appName + " to premium.", null, null, null, "premium"));
        }

        items.add(new NativeListItem(R.drawable.nav_back, "Sign out", null, "Sign out of your Ape Apps account on this device.", null, null, null, "signout"));

        nld.setList(items);
        nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem item) {
                if (item == null) {
                    return;
                }

                if (item.getTag().contentEquals("signout")) {
                    signOut();
                }
                else if (item.getTag().contentEquals("premium")) {
                    if (premiumRequestedListener != null) {
                        premiumRequestedListener.onPremiumRequested();
                    }
                }
            }
        });

        try {
            nld.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signOut() {
        final String oldToken = accountToken;
        startTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AccountService.getInstance().signOut(oldToken);
                return null;
            }
        });

        clearSession();
        Log.d("ApeAppsAccountHelper", "signed out");
        fireLoginStatus(false);
    }

    // TV builds show the lite about menu (no forum or twitter entries); platform "2" leaves out patreon and donation
    public void showAboutMenu(boolean storageGranted, boolean isTvDevice, String version, String description, String platform) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        AboutHelper.showAboutMenu((FragmentActivity) activity, appName, version, description, aboutOptionSelected, storageGranted, null, null, isTvDevice, platform);
    }

    // AboutHelper puts each entry's link in its action: a web address or a twitter handle
    private NativeListDialog.onDialogOptionSelectedListener aboutOptionSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem item) {
            if (item == null || item.getActionTitle() == null) {
                return;
            }

            String action = item.getActionTitle().trim();
            String url = null;

            if (action.startsWith("https://") || action.startsWith("http://")) {
                url = action;
            }
            else if (action.startsWith("@") && action.length() > 1 && !action.contains(" ")) {
                url = "https://twitter.com/" + action.substring(1);
            }

            if (url == null) {
                return;
            }

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No app found to open " + url, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Brings every cloud file that is missing from the folder down into it
    public void syncCloudListing(File folder) {
        if (!getIsAccountLoggedIn() || folder == null) {
            return;
        }
        startTask(new CloudSyncTask(folder, accountToken));
    }

    public void saveFileToCloud(String fileName, String fileContent, onCloudRequestCompleteListener listener) {
        startTask(new CloudTask(CloudTask.SAVE, fileName, fileContent, listener));
    }

    public void openFileFromCloud(String fileName, onCloudRequestCompleteListener listener) {
        startTask(new CloudTask(CloudTask.OPEN, fileName, null, listener));
    }

    public void deleteFileFromCloud(String fileName, onCloudRequestCompleteListener listener) {
        startTask(new CloudTask(CloudTask.DELETE, fileName, null, listener));
    }

    private void saveSession(String username, String token, JSONObject profile) {
        accountUsername = username;
        accountToken = token;
        accountProfile = profile == null ? new JSONObject() : profile;

        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString("username", accountUsername);
        editor.putString("token", accountToken);
        editor.putString("profile", accountProfile.toString());
        editor.apply();
    }

    private void clearSession() {
        saveSession("0", "0", null);
    }

    private void fireLoginStatus(boolean loggedIn) {
        if (loginStatusListener != null) {
            loginStatusListener.onLoginStatusChanged(loggedIn);
        }
    }

    // AsyncTasks are started from the main thread
    @SafeVarargs
    private final <P> void startTask(final AsyncTask<P, ?, ?> task, final P... params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.execute(params);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.execute(params);
                }
            });
        }
    }

    private class SignInTask extends AsyncTask<String, Void, String[]> {
        private TextView tvMessage;
        private Button btnSignIn;

        SignInTask(TextView tv, Button btn) {
            tvMessage = tv;
            btnSignIn = btn;
        }

        // returns {username, token, profile json}, or null when refused
        @Override
        protected String[] doInBackground(String... params) {
            AccountService service = AccountService.getInstance();
            String token = service.signIn(params[0], params[1]);
            if (token == null) {
                return null;
            }
            JSONObject profile = service.getProfile(token);
            if (profile == null) {
                return null;
            }
            return new String[]{profile.optString("username", params[0]), token, profile.toString()};
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (result == null) {
                Log.d("ApeAppsAccountHelper", "sign in refused");
                tvMessage.setText("Sign in failed: wrong username or password.");
                tvMessage.setVisibility(View.VISIBLE);
                btnSignIn.setEnabled(true);
                return;
            }

            JSONObject profile;
            try {
                profile = new JSONObject(result[2]);
            } catch (JSONException e) {
                profile = new JSONObject();
            }
            saveSession(result[0], result[1], profile);
            Log.d("ApeAppsAccountHelper", "signed in as " + accountUsername);

            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
            }

            fireLoginStatus(true);
        }
    }

    // Checks the kept session with the service and refreshes the profile
    private class ProfileRefresher extends AsyncTask<Void, Void, JSONObject> {
        private String token = accountToken;

        @Override
        protected JSONObject doInBackground(Void... params) {
            return AccountService.getInstance().getProfile(token);
        }

        @Override
        protected void onPostExecute(JSONObject profile) {
            if (!token.contentEquals(accountToken)) {
                // the session changed meanwhile
                return;
            }

            if (profile == null) {
                Log.d("ApeAppsAccountHelper", "kept session was refused");
                clearSession();
                fireLoginStatus(false);
                return;
            }

            saveSession(accountUsername, accountToken, profile);
        }
    }

    private class CloudTask extends AsyncTask<Void, Void, CloudResult> {
        static final int SAVE = 0;
        static final int OPEN = 1;
        static final int DELETE = 2;

        private int action;
        private String fileName;
        private String fileContent;
        private onCloudRequestCompleteListener listener;
        private String token = accountToken;

        CloudTask(int a, String name, String content, onCloudRequestCompleteListener l) {
            action = a;
            fileName = name;
            fileContent = content;
            listener = l;
        }

        @Override
        protected CloudResult doInBackground(Void... params) {
            if (token.contentEquals("0") || fileName == null) {
                return new CloudResult(false, 0, null, fileName);
            }

            AccountService service = AccountService.getInstance();

            if (action == SAVE) {
                long time = service.saveFile(token, apiKey, fileName, fileContent);
                return new CloudResult(time > 0, time, fileContent, fileName);
            }
            else if (action == OPEN) {
                AccountService.CloudFile cf = service.openFile(token, apiKey, fileName);
                if (cf == null) {
                    return new CloudResult(false, 0, null, fileName);
                }
                return new CloudResult(true, cf.time, cf.content, fileName);
            }
            else {
                boolean deleted = service.deleteFile(token, apiKey, fileName);
                return new CloudResult(deleted, 0, null, fileName);
            }
        }

        @Override
        protected void onPostExecute(CloudResult result) {
            Log.d("ApeAppsAccountHelper", "cloud request " + action + " for " + fileName + ": " + result.cloudSuccess());
            if (listener != null) {
                listener.onCloudRequestComplete(result);
            }
        }
    }

    private class CloudSyncTask extends AsyncTask<Void, Void, Integer> {
        private File folder;
        private String token;

        CloudSyncTask(File f, String t) {
            folder = f;
            token = t;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            AccountService service = AccountService.getInstance();
            Map<String, Long> listing = service.listFiles(token, apiKey);
            if (listing == null) {
                return 0;
            }

            if (!folder.exists()) {
                folder.mkdirs();
            }

            int fetched = 0;
            for (String name : listing.keySet()) {
                // only plain names belong in the folder
                if (name.contains("/") || name.contains("\\") || name.contentEquals("..") || name.contentEquals(".")) {
                    continue;
                }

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
                    fOut.write(cf.content.getBytes());
                    fOut.flush();
                    fOut.close();
                    local.setLastModified(cf.time);
                    fetched++;
                } catch (Exception e) {
                    Log.d("ApeAppsAccountHelper", "could not write " + name + ": " + e.getMessage());
                }
            }
            return fetched;
        }

        @Override
        protected void onPostExecute(Integer fetched) {
            Log.d("ApeAppsAccountHelper", "cloud sync brought down " + fetched + " files");
        }
    }

    public static class CloudResult {
        private boolean success;
        private long fileTime;
        private String fileContent;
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
