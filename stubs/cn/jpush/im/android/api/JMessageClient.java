/*
 * Stand-in for the JMessage IM SDK's JMessageClient: a plain in-memory replacement with only the
 * members this project calls. One user is signed in, a local one until login names another.
 */
package cn.jpush.im.android.api;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

public class JMessageClient {
    private static final String APP_KEY = "local";
    private static UserInfo myInfo = new UserInfo("local", APP_KEY);
    /**
     * The signed-in user's single conversations, keyed by the other user and app key.
     */
    private static final Map<String, Conversation> conversations = new HashMap<>();

    /**
     * Signs the given user in, with no conversations yet.
     */
    public static void login(String userName) {
        myInfo = new UserInfo(userName, APP_KEY);
        conversations.clear();
    }

    public static UserInfo getMyInfo() {
        return myInfo;
    }

    /**
     * Every name gets a user at once with status 0; the SDK asks its server and can report a
     * failure.
     */
    public static void getUserInfo(String userName, GetUserInfoCallback callback) {
        callback.gotResult(0, "ok", new UserInfo(userName, APP_KEY));
    }

    public static Conversation getSingleConversation(String userName, String appKey) {
        return conversations.get(userName + "@" + appKey);
    }

    public static void addSingleConversation(Conversation conversation, String userName, String appKey) {
        conversations.put(userName + "@" + appKey, conversation);
    }
}
