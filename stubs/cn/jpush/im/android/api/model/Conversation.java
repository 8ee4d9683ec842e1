/*
 * Stand-in for the JMessage IM SDK's Conversation: an in-memory single conversation with only the
 * members this project calls.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.JMessageClient;

public class Conversation {

    public static Conversation createSingleConversation(String userName, String appKey) {
        // This replaces any stored conversation; the SDK returns an existing one instead.
        Conversation conversation = new Conversation();
        JMessageClient.addSingleConversation(conversation, userName, appKey);
        return conversation;
    }

    /**
     * Would create a text message to send; this stand-in keeps no messages.
     */
    public void createSendTextMessage(String text) {
    }
}
