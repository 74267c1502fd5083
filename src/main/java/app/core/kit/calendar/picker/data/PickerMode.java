/*
 * The picker tests only for ALL; YEAR_MONTH_DAY shows the date wheels only.
 */
package app.core.kit.calendar.picker.data;

/**
 * The picker's wheels: ALL adds hour and minute (with showTime) to year, month and day.
 */
public enum PickerMode {
    ALL, YEAR_MONTH_DAY
}
