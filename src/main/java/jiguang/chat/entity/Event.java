/*
 * An immutable event carrying a type and a conversation, made through the nested Builder. Set
 * either value in any order, then build copies both into a new Event; values never set stay null.
 */
package jiguang.chat.entity;

import cn.jpush.im.android.api.model.Conversation;

/**
 * Posted on EventBus when something happens to a conversation.
 */
public class Event {
    private final EventType type;
    private final Conversation conversation;

    private Event(Builder builder) {
        this.type = builder.type;
        this.conversation = builder.conversation;
    }

    public EventType getType() {
        return type;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public static class Builder {
        private EventType type;
        private Conversation conversation;

        public Builder setType(EventType type) {
            this.type = type;
            return this;
        }

        public Builder setConversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        /**
         * Each call makes a new Event, so setter calls made later on the same builder never change
         * events already built.
         */
        public Event build() {
            return new Event(this);
        }
    }
}
