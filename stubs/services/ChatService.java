// Stand-in for the chat service: channels and their messages are kept in memory.
package services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatService {

    private static final Map<String, List<String>> channels = new HashMap<String, List<String>>();

    public static List<String> getMessages(String channel) {
        if (!channels.containsKey(channel)) {
            channels.put(channel, new ArrayList<String>());
        }
        return channels.get(channel);
    }

    public static void post(String channel, String username, String message) {
        getMessages(channel).add(username + ": " + message);
    }
}
