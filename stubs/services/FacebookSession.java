// Stand-in for the Facebook sign-in and sharing SDK: signed out until a test's own call signs a user in;
// what is shared is kept in memory.
package services;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FacebookSession {

    private static String userId = null;
    private static String userName = null;
    private static String accessToken = null;
    private static final List<String> shared = new ArrayList<String>();

    public static void signInForTest(String id, String name, String token) {
        userId = id;
        userName = name;
        accessToken = token;
    }

    public static boolean isSignedIn() {
        return userId != null;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void shareText(String text) {
        shared.add(text);
    }

    public static void sharePicture(Bitmap picture) {
        shared.add("picture " + picture.getWidth() + "x" + picture.getHeight());
    }

    public static List<String> getShared() {
        return shared;
    }
}
