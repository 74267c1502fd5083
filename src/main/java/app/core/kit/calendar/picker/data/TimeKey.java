/*
 * Immutable; the picker turns millis into dates in the default time zone.
 */
package app.core.kit.calendar.picker.data;

/**
 * A point in time, in milliseconds, for the picker's bounds and first selection.
 */
public class TimeKey {
    public final long millis;

    public TimeKey(long millis) {
        this.millis = millis;
    }
}
