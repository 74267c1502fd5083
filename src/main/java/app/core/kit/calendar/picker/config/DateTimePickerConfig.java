/*
 * Mutable settings the caller fills before a DateTimePicker is shown. listener and the three
 * TimeKeys start null and must be set, because the picker reads them without checks. showTime
 * starts false, so time wheels appear only once it is set. The colour defaults are opaque ARGB
 * values.
 */
package app.core.kit.calendar.picker.config;

import app.core.kit.calendar.picker.data.PickerMode;
import app.core.kit.calendar.picker.data.TimeKey;
import app.core.kit.calendar.picker.listener.OnTimeSelectListener;

/**
 * What a DateTimePicker shows: its texts, the unit after each wheel, the range and first
 * selection, the wheels (mode and showTime) and its colours (text, cancel button, divider) and
 * unit text size in sp.
 */
public class DateTimePickerConfig {
    public OnTimeSelectListener listener;
    public String cancelText;
    public String confirmText;
    public String title;
    public String yearUnit;
    public String monthUnit;
    public String dayUnit;
    public String hourUnit;
    public String minuteUnit;
    public boolean showTime;
    public TimeKey minTime;
    public TimeKey maxTime;
    public TimeKey selectedTime;
    public PickerMode mode = PickerMode.ALL;
    public int dividerColor = 0xFFE5E5E5;
    public int hintColor = 0xFF999999;
    public int textColor = 0xFF333333;
    public int textSize = 14;
}
