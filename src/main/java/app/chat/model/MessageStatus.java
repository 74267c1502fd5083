/*
 * Delivery states of a message; create starts at CREATE, and parse reads the state by name.
 */
package app.chat.model;

public enum MessageStatus {
    SUCCESS,
    FAIL,
    INPROGRESS,
    CREATE
}
