/*
 * The kinds of Event; createConversation is the only one.
 */
package jiguang.chat.entity;

public enum EventType {
    createConversation
}
