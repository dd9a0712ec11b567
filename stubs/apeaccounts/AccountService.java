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
 * username and its password; a wrong password is refused. Cloud files are kept per account and
 * per app key, each with the time it was saved (milliseconds, always increasing).
 */
public class AccountService {

    private static AccountService instance = new AccountService();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private long lastSaveTime = 0;

    public static class CloudFile {
        public final String name;
        public final String content;
        public final long time;

        CloudFile(String name, String content, long time) {
            this.name = name;
            this.content = content;
            this.time = time;
        }
    }

    private static class Account {
        String username;
        String password;
        String email;
        boolean premium = false;
        boolean blacklisted = false;
        long created;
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

    // registers a new account; false when the name is taken or empty
    public synchronized boolean registerAccount(String username, String password, String email) {
        if (username == null || username.trim().length() == 0 || password == null) {
            return false;
        }
        String key = username.trim().toLowerCase();
        if (accounts.containsKey(key)) {
            return false;
        }
        Account a = new Account();
        a.username = username.trim();
        a.password = password;
        a.email = email;
        a.created = System.currentTimeMillis();
        accounts.put(key, a);
        return true;
    }

    public synchronized boolean registerAccount(String username, String password) {
        return registerAccount(username, password, null);
    }

    public synchronized void setPremium(String username, boolean premium) {
        Account a = find(username);
        if (a != null) a.premium = premium;
    }

    public synchronized void setBlacklisted(String username, boolean blacklisted) {
        Account a = find(username);
        if (a != null) a.blacklisted = blacklisted;
    }

    // stores a file as if saved from another device; returns its save time, 0 for an unknown account
    public synchronized long putFile(String username, String appKey, String name, String content) {
        Account a = find(username);
        if (a == null) return 0;
        return store(a, appKey, name, content);
    }

    // the cloud copy of a file, null when there is none
    public synchronized CloudFile getFile(String username, String appKey, String name) {
        Account a = find(username);
        if (a == null) return null;
        return filesOf(a, appKey).get(name);
    }

    // ---- app side ----

    // returns a session token, or null when the username or password is wrong
    public synchronized String signIn(String username, String password) {
        Account a = find(username);
        if (a == null || password == null || !a.password.contentEquals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.username.toLowerCase());
        return token;
    }

    public synchronized void signOut(String token) {
        if (token != null) sessions.remove(token);
    }

    // the profile of the session's account, null when the token is not valid
    public synchronized JSONObject getProfile(String token) {
        Account a = session(token);
        if (a == null) return null;
        JSONObject jo = new JSONObject();
        try {
            jo.put("username", a.username);
            jo.put("email", a.email == null ? "" : a.email);
            jo.put("premium", a.premium);
            jo.put("blacklisted", a.blacklisted);
            jo.put("created", a.created);
        } catch (JSONException e) {
            return null;
        }
        return jo;
    }

    // file name -> save time, null when the token is not valid
    public synchronized Map<String, Long> listFiles(String token, String appKey) {
        Account a = session(token);
        if (a == null) return null;
        Map<String, Long> listing = new LinkedHashMap<>();
        for (CloudFile f : filesOf(a, appKey).values()) {
            listing.put(f.name, f.time);
        }
        return listing;
    }

    // null when the token is not valid or there is no such file
    public synchronized CloudFile openFile(String token, String appKey, String name) {
        Account a = session(token);
        if (a == null) return null;
        return filesOf(a, appKey).get(name);
    }

    // returns the save time, 0 when the token is not valid
    public synchronized long saveFile(String token, String appKey, String name, String content) {
        Account a = session(token);
        if (a == null || name == null) return 0;
        return store(a, appKey, name, content);
    }

    // false when the token is not valid or there was no such file
    public synchronized boolean deleteFile(String token, String appKey, String name) {
        Account a = session(token);
        if (a == null) return false;
        return filesOf(a, appKey).remove(name) != null;
    }

    private Account find(String username) {
        if (username == null) return null;
        return accounts.get(username.trim().toLowerCase());
    }

    private Account session(String token) {
        if (token == null) return null;
        String key = sessions.get(token);
        return key == null ? null : accounts.get(key);
    }

    private Map<String, CloudFile> filesOf(Account a, String appKey) {
        String k = appKey == null ? "0" : appKey;
        Map<String, CloudFile> m = a.files.get(k);
        if (m == null) {
            m = new LinkedHashMap<>();
            a.files.put(k, m);
        }
        return m;
    }

    private long store(Account a, String appKey, String name, String content) {
        // each save is later than the one before, even within the same millisecond
        long t = Math.max(System.currentTimeMillis(), lastSaveTime + 1);
        lastSaveTime = t;
        filesOf(a, appKey).put(name, new CloudFile(name, content == null ? "" : content, t));
        return t;
    }
}
