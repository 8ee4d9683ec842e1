/*
 * Stand-in for the JMessage IM SDK's Conversation: an in-memory single conversation with only the
 * members this project calls.
 */
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.JMessageClient;

public class Conversation {
    private final List<String> textMessages = new ArrayList<>();

    public static Conversation createSingleConversation(String userName, String appKey) {
        Conversation conversation = new Conversation();
        JMessageClient.addSingleConversation(conversation, userName, appKey);
        return conversation;
    }

    /**
     * Creates a text message in this conversation, not sent yet.
     */
    public void createSendTextMessage(String text) {
        textMessages.add(text);
    }
}
