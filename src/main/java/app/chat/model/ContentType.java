/*
 * Kinds of message content; readItem maps unknown type strings to NONE.
 */
package app.chat.model;

public enum ContentType {
    NONE,
    TEXT,
    TIME,
    GIF,
    IMAGE,
    VIDEO,
    AUDIO,
    APP,
    FILE,
    JOIN
}
