/*
 * Start and end kept as plain strings, with no parsing here.
 */
package app.model;

public class TimeRange {
    public String start;
    public String end;
}
