/*
 * Callback for OK, with the picker and the clamped chosen time.
 */
package app.core.kit.calendar.picker.listener;

import app.core.kit.calendar.picker.DateTimePicker;

public interface OnTimeSelectListener {
    void onTimeSelected(DateTimePicker picker, long timeMillis);
}
