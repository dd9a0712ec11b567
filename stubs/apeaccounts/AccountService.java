// Stand-in for the Ape Apps account service: accounts, sign-in sessions and each account's cloud files (with their save times), kept in memory.
package apeaccounts;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One service per process. Nobody is signed in until signIn is called with a registered
 * username and its password. Cloud files are kept per account and per app key, each with the
 * time it was saved (milliseconds, always increasing).
 */
public class AccountService {

    private static AccountService instance = new AccountService();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private long lastSaveTime = 0;

    public static class CloudFile {
        public final String content;
        public final long time;

        CloudFile(String content, long time) {
            this.content = content;
            this.time = time;
        }
    }

    private static class Account {
        String username;
        String password;
        boolean premium = false;
        boolean blacklisted = false;
        Map<String, Map<String, CloudFile>> files = new HashMap<>();
    }

    public static synchronized AccountService getInstance() {
        return instance;
    }

    // forget every account, session and file
    public static synchronized void reset() {
        instance = new AccountService();
    }

    // ---- test side ----

    public synchronized void registerAccount(String username, String password) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        accounts.put(username, a);
    }

    public synchronized void setPremium(String username, boolean premium) {
        accounts.get(username).premium = premium;
    }

    public synchronized void setBlacklisted(String username, boolean blacklisted) {
        accounts.get(username).blacklisted = blacklisted;
    }

    // stores a file as if saved from another device
    public synchronized void putFile(String username, String appKey, String name, String content) {
        store(accounts.get(username), appKey, name, content);
    }

    // the cloud copy of a file, null when there is none
    public synchronized CloudFile getFile(String username, String appKey, String name) {
        return filesOf(accounts.get(username), appKey).get(name);
    }

    // ---- app side ----

    // returns a session token, or null when the username or password is wrong
    public synchronized String signIn(String username, String password) {
        Account a = accounts.get(username);
        if (a == null || !a.password.contentEquals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return token;
    }

    public synchronized void signOut(String token) {
        sessions.remove(token);
    }

    // the profile of the session's account, null when the token is not valid
    public synchronized JSONObject getProfile(String token) {
        Account a = sessions.get(token);
        if (a == null) return null;
        JSONObject jo = new JSONObject();
        try {
            jo.put("username", a.username);
            jo.put("premium", a.premium);
            jo.put("blacklisted", a.blacklisted);
        } catch (JSONException e) {
            return null;
        }
        return jo;
    }

    // file name -> save time, null when the token is not valid
    public synchronized Map<String, Long> listFiles(String token, String appKey) {
        Account a = sessions.get(token);
        if (a == null) return null;
        Map<String, Long> listing = new LinkedHashMap<>();
        for (Map.Entry<String, CloudFile> f : filesOf(a, appKey).entrySet()) {
            listing.put(f.getKey(), f.getValue().time);
        }
        return listing;
    }

    // null when the token is not valid or there is no such file
    public synchronized CloudFile openFile(String token, String appKey, String name) {
        Account a = sessions.get(token);
        return a == null ? null : filesOf(a, appKey).get(name);
    }

    // returns the save time, 0 when the token is not valid
    public synchronized long saveFile(String token, String appKey, String name, String content) {
        Account a = sessions.get(token);
        return a == null ? 0 : store(a, appKey, name, content);
    }

    // false when the token is not valid or there was no such file
    public synchronized boolean deleteFile(String token, String appKey, String name) {
        Account a = sessions.get(token);
        return a != null && filesOf(a, appKey).remove(name) != null;
    }

    private Map<String, CloudFile> filesOf(Account a, String appKey) {
        return a.files.computeIfAbsent(appKey, k -> new LinkedHashMap<>());
    }

    private long store(Account a, String appKey, String name, String content) {
        // each save is later than the one before, even within the same millisecond
        lastSaveTime = Math.max(System.currentTimeMillis(), lastSaveTime + 1);
        filesOf(a, appKey).put(name, new CloudFile(content, lastSaveTime));
        return lastSaveTime;
    }
}
