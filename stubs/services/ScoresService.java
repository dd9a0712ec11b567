// Stand-in for the scores and achievements services (Google Play Games and the account's scores):
// boards and achievements are kept in memory. Play Games stays signed out until a test's own call signs a player in.
package services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoresService {

    private static final Map<String, Map<String, Long>> boards = new HashMap<String, Map<String, Long>>();
    private static final Map<String, Map<String, Integer>> achievements = new HashMap<String, Map<String, Integer>>();
    private static String playGamesPlayer = null;

    private String accountId = null;

    // forgets every board, achievement and the Play Games player
    public static void reset() {
        boards.clear();
        achievements.clear();
        playGamesPlayer = null;
    }

    public static void signInForTest(String player) {
        playGamesPlayer = player;
    }

    public String getPlayGamesPlayer() {
        return playGamesPlayer;
    }

    public void setApeAppsAccountIdLogged(String id) {
        accountId = id;
    }

    // the account's name while one is signed in, else the Play Games player
    public String getCurrentPlayer() {
        return accountId != null ? accountId : playGamesPlayer;
    }

    // a board keeps each player's best score
    public void submitScore(String player, String board, long value) {
        if (!boards.containsKey(board)) {
            boards.put(board, new HashMap<String, Long>());
        }
        Long best = boards.get(board).get(player);
        if (best == null || value > best) {
            boards.get(board).put(player, value);
        }
    }

    public List<String> getScores(String board) {
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
        if (boards.containsKey(board)) {
            entries.addAll(boards.get(board).entrySet());
        }
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, Long> e : entries) {
            lines.add(e.getKey() + ": " + e.getValue());
        }
        return lines;
    }

    // increments add up; an increment of 0 or less unlocks at once
    public void submitAchievement(String player, String id, int increment) {
        if (!achievements.containsKey(player)) {
            achievements.put(player, new HashMap<String, Integer>());
        }
        Integer steps = achievements.get(player).get(id);
        achievements.get(player).put(id, (steps == null ? 0 : steps) + Math.max(increment, 1));
    }

    public List<String> getAchievements(String player) {
        List<String> lines = new ArrayList<String>();
        if (player != null && achievements.containsKey(player)) {
            for (Map.Entry<String, Integer> e : achievements.get(player).entrySet()) {
                lines.add(e.getKey() + " (" + e.getValue() + ")");
            }
        }
        return lines;
    }
}
