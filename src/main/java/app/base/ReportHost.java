/*
 * Declares the single callback through which fragments and dialogs hand coded events to their
 * parent or activity.
 */
package app.base;

/**
 * Receives what a fragment or dialog reports to its host: an event code, an int argument and an
 * optional object whose kind depends on the code (500 with a Boolean for a finished permission
 * walk, 400 with the row count for a loaded list, ...).
 */
public interface ReportHost {
    void handleEvent(int code, int arg, Object data);
}
